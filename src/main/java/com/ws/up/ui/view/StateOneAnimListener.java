/*
 * When its animation ends, including after a cancel (Android calls onAnimationEnd then too), it
 * sets the switch's status to 1 and dispatches it only if notifyListener was true.
 */
package com.ws.up.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class StateOneAnimListener extends AnimatorListenerAdapter {

    final CustomSwitch switchRef;
    final boolean notifyListener;

    StateOneAnimListener(CustomSwitch switchRef, boolean notifyListener) {
        this.switchRef = switchRef;
        this.notifyListener = notifyListener;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        switchRef.status = 1;
        if (notifyListener) {
            switchRef.dispatchStatus(switchRef.status);
        }

    }
}
