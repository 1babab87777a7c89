/*
 * Retries a locate: a failed result shows a toast and, 2000 ms later, resends on then off with
 * itself as callback; success or a count above 2 posts LocateRunnable after 618 ms.
 */
package com.ws.up.ui.frags;

import android.util.Log;

import com.ws.up.R;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.up.ui.config.UiHelper;

import java.util.concurrent.atomic.AtomicInteger;

class LocateRetryCallback extends StandardSlave.ActResult {
    final RenameLocateClickListener outer;
    final AtomicInteger tries;
    final StandardSlave.ActResult callback;

    LocateRetryCallback(RenameLocateClickListener outer, AtomicInteger tries, StandardSlave.ActResult callback) {
        this.outer = outer;
        this.tries = tries;
        this.callback = callback;
    }

    @Override
    public void onResult(int iState) {
        // tries advances inside this log call; removing the log would leave the retry limit
        // unreached.
        Log.i(BulbSelectFragment.TAG,
                "Locate returns: " + iState + ", and trytimes: " + tries.getAndIncrement());
        if ((iState == 0 || iState == 8) || tries.get() > 2) {
            outer.adapter.fragment.handler.postDelayed(new LocateRunnable(this), 618);
            return;
        }
        UiHelper.showToast(R.string.connecting_and_retry, true);
        outer.adapter.fragment.handler.postDelayed(new RetryConnectRunnable(this, this), 2000);
    }
}
