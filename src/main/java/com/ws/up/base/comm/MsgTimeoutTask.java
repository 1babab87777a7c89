/*
 * Completes a message that got no result before its timeout. It holds the message's lock, as
 * onIoResult does, so only one of the two reports the message. A message still in the queue is
 * simply removed from it; otherwise the port is released. The handler's plain onSend or onRecv is
 * then called for the message, and the callback gets status 1.
 */
package com.ws.up.base.comm;

import android.util.Log;

import com.ws.up.base.packet.Packet;

/**
 * Message timeout task
 */
class MsgTimeoutTask implements Runnable
{
    final AsyncIoPort port;
    final CommChannel.PendingMessage pending;
    final Packet message;
    final CommChannel.ResultCallback callback;

    MsgTimeoutTask(AsyncIoPort port, CommChannel.PendingMessage pending, Packet pkt, CommChannel.ResultCallback cb) {
        this.port = port;
        this.pending = pending;
        message = pkt;
        callback = cb;
    }

    @Override
    public void run() {
        synchronized (pending) {
            Log.w(port.getLogTag(), port.tag + " a msg check timeout" + "(" + pending.timeout + ":" + (pending.status == 0) +
                    ")" + ": " + message);
            // Nothing more to do if a result already arrived for this message.
            if (pending.status != 0) {
                return;
            }
            pending.status = 1;
            if (!port.queue.remove(pending)) {
                port.clearPending();
            }
            if (port.send) {
                port.listener.onSend(port.connection, message);
            }
            else {
                port.listener.onRecv(port.connection, message);
            }
            if (callback != null) {
                if (port.send) {
                    callback.onWritten(message, 1);
                }
                else {
                    callback.onRead(message, 1);
                }
            }
        }
    }
}
