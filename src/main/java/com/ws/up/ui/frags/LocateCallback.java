/*
 * Receives a locate action result and reposts it through the fragment's handler, so
 * LocateResultRunnable touches the animator, view and locating flag on that handler's thread
 * rather than the caller's.
 */
package com.ws.up.ui.frags;

import android.animation.AnimatorSet;
import android.util.Log;
import android.view.View;

import com.ws.up.frame.devices.slaves.StandardSlave;

class LocateCallback extends StandardSlave.ActResult {
    final RenameLocateClickListener outer;
    final AnimatorSet animator;
    final View view;

    LocateCallback(RenameLocateClickListener outer, AnimatorSet animator, View view) {
        this.outer = outer;
        this.animator = animator;
        this.view = view;
    }

    @Override
    public void onResult(int iState) {
        Log.i(BulbSelectFragment.TAG, "Locate returns: " + iState);
        outer.adapter.fragment.handler.post(new LocateResultRunnable(this, iState));
    }
}
