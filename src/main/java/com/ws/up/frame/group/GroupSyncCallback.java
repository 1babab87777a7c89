/*
 * Per-item result handler for Group.sendBatch. Under the shared lock it counts down successes and
 * pending items, and it signals the waiting sender when the last item reports.
 */
package com.ws.up.frame.group;

import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.utils.ByteUtil.Counter;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

class GroupSyncCallback extends StandardSlave.ActResult {
    final Group group;
    final Lock lock;
    final Counter successCounter;
    final Counter pendingCounter;
    final Condition allDone;

    GroupSyncCallback(Group group, Lock lock, Counter failureCnt, Counter remainCnt, Condition done) {
        this.group = group;
        this.lock = lock;
        this.successCounter = failureCnt;
        this.pendingCounter = remainCnt;
        this.allDone = done;
    }

    @Override
    public void onResult(int errCode) {

        // Holding the lock makes these updates visible to sendBatch and is required before calling
        // signal on the Condition.
        lock.lock();

        if (errCode == 0) {
            successCounter.value--;
        }

        if (--pendingCounter.value == 0) {
            // The condition belongs to one sendBatch call, so signal wakes that call's waiting
            // thread.
            allDone.signal();
        }

        lock.unlock();
    }
}
