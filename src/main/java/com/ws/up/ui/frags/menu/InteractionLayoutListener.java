/*
 * Runs once after the interaction root's first layout change. It forwards each of the four images
 * to the fragment's bottomLayoutListener, then unregisters itself.
 */
package com.ws.up.ui.frags.menu;

import android.view.View;

class InteractionLayoutListener implements View.OnLayoutChangeListener {
    final InteractionFragment owner;

    InteractionLayoutListener(InteractionFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onLayoutChange(View v, int x, int y, int ex, int ey, int ox, int oy, int ow, int oh) {
        // Every bounds argument is zero, so only the image argument carries information to the
        // forwarded listener.
        owner.bottomLayoutListener.onLayoutChange(owner.bounceImage, 0, 0, 0, 0, 0, 0, 0, 0);
        owner.bottomLayoutListener.onLayoutChange(owner.babyLoveImage, 0, 0, 0, 0, 0, 0, 0, 0);
        owner.bottomLayoutListener.onLayoutChange(owner.heartBeatImage, 0, 0, 0, 0, 0, 0, 0, 0);
        owner.bottomLayoutListener.onLayoutChange(owner.shakeImage, 0, 0, 0, 0, 0, 0, 0, 0);
        // Removing itself keeps later relayouts from applying the image listener again.
        v.removeOnLayoutChangeListener(this);
    }
}
