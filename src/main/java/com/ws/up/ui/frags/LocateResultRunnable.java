/*
 * Finishes a locate attempt: stops the pending animation, then plays a pulse on the view for
 * result codes 0 and 8 or shows a send failure toast otherwise.
 */
package com.ws.up.ui.frags;

import com.ws.up.R;
import com.ws.up.ui.config.UiHelper;

class LocateResultRunnable implements Runnable {
    final LocateCallback owner;
    final int code;

    LocateResultRunnable(LocateCallback owner, int code) {
        this.owner = owner;
        this.code = code;
    }

    @Override
    public void run() {
        if (owner.animator.isRunning()) {
            owner.animator.cancel();
        }
        if (code == 0 || code == 8) {
            UiHelper.ViewAnimator.play(owner.view, 33, new UiHelper.ViewAnimator.AnimatorConfig()
                    .setScale(1.2f).setDurationScale(0.618f)).start();
        } else {
            UiHelper.showToast(R.string.send_failed, false);
        }
        // Cleared on both paths so a new locate can begin.
        owner.outer.locating.set(false);
    }
}
