package com.ws.up.ui.breathe;

import android.view.View;

/**
 * One stateless listener shared by every view it is set on. It passes the clicked view to
 * BreatheFragment.playClickAnimation.
 */
final class SharedClickListener implements View.OnClickListener {
    private static final SharedClickListener INSTANCE = new SharedClickListener();
    
    private SharedClickListener() {}
    
    public static View.OnClickListener getInstance() {
        return INSTANCE;
    }
    
    @Override
    public void onClick(View view) {
        BreatheFragment.playClickAnimation(view);
    }
}
