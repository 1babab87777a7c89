package com.ws.up.ui.frags.menu;

import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes one tile image of the scene menu to a square, its height taken from its laid-out width.
 * Called by SceneLayoutListener with all bounds 0, so only the view's own size is used.
 */
class SceneImageLayoutListener implements View.OnLayoutChangeListener {
    SceneImageLayoutListener(SceneFragment owner) {
    }

    @Override
    public void onLayoutChange(View v, int x, int y, int ex, int ey, int ox, int oy, int ow, int oh) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.height = v.getWidth();
        v.setLayoutParams(lp);
    }
}
