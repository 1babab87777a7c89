/*
 * ActResult shared by several acts. Each result counts failures and decrements a pending counter
 * supplied by the caller, and only the final result reaches the wrapped callback.
 */
package com.ws.up.frame.devices.slaves;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Collects the results of several acts and reports one combined result
 * once the last pending act has finished.
 */
class SlaveBatchCallback extends StandardSlave.ActResult {

    /**
     * Supplied by the caller, so its starting value decides how many results close the batch.
     */
    final AtomicInteger pendingCount;
    final StandardSlave.ActResult callback;
    AtomicInteger errorCount = new AtomicInteger();
    final StandardSlave.BaseAct[] slaves;
    final StandardSlave slave;

    SlaveBatchCallback(StandardSlave slave, AtomicInteger pendingCount, StandardSlave.ActResult callback, StandardSlave.BaseAct[] slaves) {
        this.slave = slave;
        this.pendingCount = pendingCount;
        this.callback = callback;
        this.slaves = slaves;

    }

    @Override
    public void onResult(int errCode) {

        if (errCode != 0) {
            errorCount.incrementAndGet();
        }

        // decrementAndGet is evaluated before the null check, so the count still falls when there
        // is no callback.
        if (0 == pendingCount.decrementAndGet() && null != callback) {
            // Any failure collapses to the generic code 8, and individual codes are not kept.
            // Example: pendingCount 3 with results 0, 5, 0 reports 8 after the third result.
            int errCode2 = 8;

            if (errorCount.get() == 0) {
                errCode2 = 0;
            }

            callback.onResult(errCode2);
        }
    }
}
