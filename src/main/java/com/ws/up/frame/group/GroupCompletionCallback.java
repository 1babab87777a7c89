/*
 * Counts per-item results of an asynchronous group dispatch. When the pending counter reaches
 * zero, it reports 0 to the wrapped callback if every item succeeded and 8 otherwise.
 */
package com.ws.up.frame.group;

import android.util.Log;

import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.utils.ByteUtil.Counter;

class GroupCompletionCallback extends StandardSlave.ActResult {
    final Group group;
    final Counter successCounter;
    final Counter pendingCounter;
    final StandardSlave.ActResult callback;

    GroupCompletionCallback(Group group, Counter failureCnt, Counter remainCnt, final StandardSlave.ActResult recv) {
        this.group = group;
        this.successCounter = failureCnt;
        this.pendingCounter = remainCnt;
        this.callback = recv;
    }

    @Override
    public void onResult(int errCode) {
        Log.i(Group.TAG, "A item perform complete!");

        if(0 == errCode) {
            // successCounter starts at the item count and drops by one per success, so it is 0
            // only when all items succeeded. Example: 3 items with 3 successes give 0.
            successCounter.value--;
        }

        // Pre-decrement means the last of the expected results brings the counter to 0, so the
        // callback fires on that result only.
        if(0 == --pendingCounter.value) {
            Log.i(Group.TAG, "All item perform complete!");

            if(null != callback) {
                callback.onResult(successCounter.value == 0 ? 0 : 8);
            }
        }
    }
}
