/*
 * When its animation ends, including after a cancel, it sets the switch's status to 0 and
 * dispatches it only if notifyListener was true.
 */
package com.ws.up.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class StateZeroAnimListener extends AnimatorListenerAdapter {

    final CustomSwitch switchRef;
    final boolean notifyListener;

    StateZeroAnimListener(CustomSwitch switchRef, boolean notifyListener) {
        this.switchRef = switchRef;
        this.notifyListener = notifyListener;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        switchRef.status = 0;
        if (notifyListener) {
            switchRef.dispatchStatus(switchRef.status);
        }
    }
}
