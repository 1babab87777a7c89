/*
 * Sets the switch's status to 3 when its animation ends, cancel included, and always dispatches
 * the new status.
 */
package com.ws.up.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class StateThreeAnimListener extends AnimatorListenerAdapter {
    final CustomSwitch switchRef;

    StateThreeAnimListener(CustomSwitch switchRef) {
        this.switchRef = switchRef;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        switchRef.status = 3;
        switchRef.dispatchStatus(this.switchRef.status);
    }
}
