package com.ws.up.ui.breathe;

import android.view.View;
import android.widget.RelativeLayout;

import com.ws.up.frame.devices.slaves.StandardSlave;

/**
 * Binds a fragment, a CustomedBreath and a layout at creation. Each click passes those three plus
 * the clicked view to BreatheFragment.handleBreathClick.
 */
final class BreathClickListener implements View.OnClickListener {
    private final BreatheFragment fragment;
    private final StandardSlave.RGBCWContext.CustomedBreath breath;
    private final RelativeLayout layout;
    
    private BreathClickListener(BreatheFragment fragment, StandardSlave.RGBCWContext.CustomedBreath breath, RelativeLayout layout) {
        this.fragment = fragment;
        this.breath = breath;
        this.layout = layout;
    }
    
    public static View.OnClickListener create(BreatheFragment fragment, StandardSlave.RGBCWContext.CustomedBreath breath, RelativeLayout layout) {
        return new BreathClickListener(fragment, breath, layout);
    }
    
    @Override
    public void onClick(View view) {
        fragment.handleBreathClick(breath, layout, view);
    }
}
