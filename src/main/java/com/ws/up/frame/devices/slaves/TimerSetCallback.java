/*
 * Completes a ModifyTask when the device answers a timer-set request. On success it stores the new
 * timer config at its position, reports success, finishes the task and persists the device data. A
 * nonzero code or a missing buffer finishes the task with false and reports a protocol error.
 */
package com.ws.up.frame.devices.slaves;

import android.util.Log;

import com.ws.up.base.codec.BasePacket;
import com.ws.up.base.codec.BufferProcessor;
import com.ws.up.frame.devices.BaseDevice;

class TimerSetCallback  extends BaseDevice.RecvCallback {
    final TimerManager.ModifyTask operation;
    final TimerManager.TimerConfig config;

    TimerSetCallback(TimerManager.ModifyTask operation, TimerManager.TimerConfig config) {
        this.operation = operation;
        this.config = config;
    }

    @Override
    public void onRecv(BasePacket.FramedPacket packet, BufferProcessor buff, int errCode) {
        // Success needs both a zero code and a non-null buffer. A zero code with no buffer takes
        // the failure path.
        if ((errCode == 0) && null != buff ) {
            Log.d(TimerManager.TAG, "Set timer for device(" + operation.device + ") success!");

            Log.d(TimerManager.TAG, "Update timer: " + operation.newConfig);
            // The write and the success callback both run while holding the manager's configs
            // monitor, so code synchronizing on that object never sees the update half applied.
            synchronized (operation.manager.configs) {
                // List.set replaces the entry at newConfig.position, so that index must already
                // exist in timers. Otherwise set throws IndexOutOfBoundsException.
                config.timers.set(operation.newConfig.position, operation.newConfig);

                if(null != operation.callback) {
                    operation.callback.onSuccess();
                }
            }

            // finish and persistence run after the lock is released and after the callback, so the
            // callback sees the new config before it is saved.
            operation.finish(true);
            operation.manager.persistCoreData(operation.devId);
        } else {
            Log.w(TimerManager.TAG, "Set timer failed, because protocol...");

            // On failure, finish runs before the callback, which is the reverse of the success
            // order.
            operation.finish(false);

            if(null != operation.callback) {
                operation.callback.onError("Protocol error: timer setup with no response...");
            }
        }

    }
}
