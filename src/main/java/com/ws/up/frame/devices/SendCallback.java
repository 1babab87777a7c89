/*
 * Handles the result of each write made by SendRetryTask. The first successful write completes the
 * task state it shares with the task; later successes and failed writes only log and leave any
 * resend to the task's next run.
 */
package com.ws.up.frame.devices;

import android.util.Log;

import com.ws.up.base.comm.CommChannel;
import com.ws.up.base.packet.Packet;

class SendCallback extends CommChannel.ResultCallback {
    final SendRetryTask task;

    SendCallback(SendRetryTask sendRetryTask) { this.task = sendRetryTask;}

    @Override
    public void onWritten(Packet packet, int stat) {
        if (stat == 0) {
            // send must not repeat
            if (task.finished.compareAndSet(false, true)) {
                if (task.sendCallback != null) {
                    task.sendCallback.onWritten(task.message, stat);
                }
                // done makes the receive side start at most once. With notifyOnFail set, a tracked
                // send waits for the reply under the message's sequence; otherwise the receiver
                // gets stat 2 at once.
                if (task.done.compareAndSet(false, true)) {
                    if (task.state.notifyOnFail) {
                        task.device.sendTracked(task.recvMessage, task.recvCallback, task.message.sequence);
                    } else {
                        if (task.recvCallback != null) {
                            Log.i(BaseDevice.TAG, "AsyncSess recv not needed, reject recv...");
                            task.recvCallback.onRead(task.recvMessage, 2);
                        }
                    }
                }
                // A value of -1 makes the task's next run decrement to -2, skip sending and remove
                // itself from the task queue.
                task.remaining.set(-1);
                if (task.state.forceRetry) {
                    task.device.unlockSession();
                }
            } else {
                Log.i(BaseDevice.TAG, "AsyncSess send succ repeat... discard...");
            }
        } else {
            Log.i(BaseDevice.TAG, "AsyncSess send failed...");
        }
    }
}
