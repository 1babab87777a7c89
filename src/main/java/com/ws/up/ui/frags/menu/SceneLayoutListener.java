/*
 * Runs once after the scene root's first layout change. It forwards each of the six images to the
 * fragment's sceneLayoutListener with every bounds argument zero, so only the view carries
 * information. It then removes itself from the triggering view, so later layouts don't repeat the
 * work.
 */
package com.ws.up.ui.frags.menu;

import android.view.View;

class SceneLayoutListener implements View.OnLayoutChangeListener {
    final SceneFragment owner;

    SceneLayoutListener(SceneFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onLayoutChange(View v, int x, int y, int ex, int ey, int ox, int oy, int ow, int oh) {
        owner.sceneLayoutListener.onLayoutChange(owner.breatheImage, 0, 0, 0, 0, 0, 0, 0, 0);
        owner.sceneLayoutListener.onLayoutChange(owner.dayNightImage, 0, 0, 0, 0, 0, 0, 0, 0);
        owner.sceneLayoutListener.onLayoutChange(owner.musicImage, 0, 0, 0, 0, 0, 0, 0, 0);
        owner.sceneLayoutListener.onLayoutChange(owner.timingImage, 0, 0, 0, 0, 0, 0, 0, 0);
        owner.sceneLayoutListener.onLayoutChange(owner.groupImage, 0, 0, 0, 0, 0, 0, 0, 0);
        owner.sceneLayoutListener.onLayoutChange(owner.sceneImage, 0, 0, 0, 0, 0, 0, 0, 0);
        // Unregistering here relies on v being the same root the listener was added to.
        v.removeOnLayoutChangeListener(this);
    }
}
