/*
 * Sets the switch's status to 2 when its animation ends, cancel included, and always dispatches
 * the new status.
 */
package com.ws.up.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class StateTwoAnimListener extends AnimatorListenerAdapter {
    final CustomSwitch switchRef;

    StateTwoAnimListener(CustomSwitch switchRef) {
        this.switchRef = switchRef;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        switchRef.status = 2;
        switchRef.dispatchStatus(switchRef.status);
    }
}
