/*
 * Sets the switch's status to 1 when its animation ends, cancel included, without dispatching the
 * status.
 */
package com.ws.up.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class StateOneSilentListener extends AnimatorListenerAdapter {
    final CustomSwitch switchRef;

    StateOneSilentListener(CustomSwitch switchRef) {
        this.switchRef = switchRef;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        switchRef.status = 1;
    }
}
