package com.ws.up.ui.breathe;

import android.view.View;
import android.widget.RelativeLayout;

import com.ws.up.frame.devices.slaves.StandardSlave;

/**
 * Binds a slave holder and a layout at creation. A click passes them with the clicked view to
 * BreatheFragment.sendAndAnimate.
 */
final class SlaveLayoutClickListener implements View.OnClickListener {
    private final StandardSlave.BaseAct slaveHolder;
    private final RelativeLayout layout;
    
    private SlaveLayoutClickListener(StandardSlave.BaseAct slaveHolder, RelativeLayout layout) {
        this.slaveHolder = slaveHolder;
        this.layout = layout;
    }
    
    public static View.OnClickListener create(StandardSlave.BaseAct slaveHolder, RelativeLayout layout) {
        return new SlaveLayoutClickListener(slaveHolder, layout);
    }
    
    @Override
    public void onClick(View view) {
        BreatheFragment.sendAndAnimate(slaveHolder, layout, view);
    }
}
