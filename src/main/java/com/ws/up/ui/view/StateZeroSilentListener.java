/*
 * Sets the switch's status to 0 when its animation ends, cancel included, without dispatching the
 * status.
 */
package com.ws.up.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class StateZeroSilentListener extends AnimatorListenerAdapter {
    final CustomSwitch switchRef;

    StateZeroSilentListener(CustomSwitch switchRef) {
        this.switchRef = switchRef;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        switchRef.status = 0;
    }
}
