/*
 * Attached to HeartCallback's grow animation, it starts the shrink animation when grow ends, so
 * each pulse scales to 2x over 400 ms and back over 300 ms.
 */
package com.ws.up.ui.frags.games;

import android.view.animation.Animation;

class PulseAnimationListener implements Animation.AnimationListener {
    final HeartCallback owner;

    PulseAnimationListener(HeartCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animation animation) {}
    @Override
    public void onAnimationEnd(Animation animation) {
        this.owner.owner.heartImage.startAnimation(this.owner.shrinkAnimation);
    }
    @Override
    public void onAnimationRepeat(Animation animation) {}
}
