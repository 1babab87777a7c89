package com.ws.up.frame.devices;

import com.ws.up.base.comm.CommChannel;
import com.ws.up.base.packet.Packet;
import com.ws.utils.TaskPool;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Re-sends a message while retries are left.
 * Completes on a successful send, or when no retries are left.
 */
class SendRetryTask implements Runnable {

    final BaseDevice device;
    final AtomicInteger remaining;
    final AtomicBoolean finished;
    final BaseDevice.SessionConfig state;
    final Packet message;
    final CommChannel.ResultCallback sendCallback;
    final CommChannel.ResultCallback recvCallback;
    final Packet recvMessage;
    final AtomicBoolean done;

    SendRetryTask(BaseDevice device, AtomicInteger remaining, AtomicBoolean finished, BaseDevice.SessionConfig state, Packet message, CommChannel.ResultCallback sendCallback, CommChannel.ResultCallback recvCallback, Packet recvMessage, AtomicBoolean done) {
        this.device = device;
        this.remaining = remaining;
        this.finished = finished;
        this.state = state;
        this.message = message;
        this.sendCallback = sendCallback;
        this.recvCallback = recvCallback;
        this.recvMessage = recvMessage;
        this.done = done;
    }

    /**
     * Each run uses up one retry before it decides anything. remaining, finished and done are
     * shared with SendCallback, so an attempt that succeeds late and the final failure report both
     * check finished first.
     */
    @Override
    public void run() {
        // still have time?
        if (remaining.decrementAndGet() >= 0 && !finished.get()) {
            // just send message?
            if (state.timeoutMs < 0) {
                // A negative timeout sends the message once without waiting for a reply. It
                // completes at once with send stat 0, and the receiver gets stat 3.
                if (state.forceRetry) {
                    device.unlockSession();
                }
                // send message
                device.send(message);
                // done send
                if (sendCallback != null) {
                    sendCallback.onWritten(message, 0);
                }
                if (recvCallback != null) {
                    recvCallback.onRead(recvMessage, 3);
                }
                // finished true makes the failure block below skip. remaining -1 lets the cleanup
                // step remove this task.
                finished.set(true);
                done.set(true);
                remaining.set(-1);
            } else {
                // repeated send
                device.send(message, new SendCallback(this));
            }
        }
        // no more chance? - fail
        if (remaining.get() < 0 && finished.compareAndSet(false, true)) {
            if (state.forceRetry) {
                device.unlockSession();
            }
            if (sendCallback != null) {
                sendCallback.onWritten(message, 3);
            }
            // done is checked so the receiver is not notified again after SendCallback has already
            // handled the receive step.
            if (done.compareAndSet(false, true) && recvCallback != null) {
                recvCallback.onRead(recvMessage, state.notifyOnFail ? 2 : 3);
            }
        }
        // done?
        if (finished.get() || remaining.get() < 0) {
            // This is reached after success or after retries run out, and it takes this task off
            // the TaskPool queue.
            TaskPool.getQueue().remove(SendRetryTask.this);
        }
    }

}
