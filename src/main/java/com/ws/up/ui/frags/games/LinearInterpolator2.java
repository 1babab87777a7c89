/*
 * Identity time interpolator that returns the elapsed fraction unchanged, so an animation using it
 * advances at constant speed.
 */
package com.ws.up.ui.frags.games;

import android.animation.TimeInterpolator;

class LinearInterpolator2 implements TimeInterpolator {
    final BarrelTouchListener owner;

    LinearInterpolator2(BarrelTouchListener owner) {
        this.owner = owner;
    }

    @Override
    public float getInterpolation(float input) {
        return input;
    }
}
