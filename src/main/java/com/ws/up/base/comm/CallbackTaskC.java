/*
 * Runnable that reports a finished send by calling fireSendDone on a LeIoPort with the channel and
 * packet that were captured.
 */
package com.ws.up.base.comm;

import com.ws.up.base.packet.Packet;

final class CallbackTaskC implements Runnable {
    private final LeConnection.LeIoPort target;
    private final CommChannel key;
    private final Packet data;

    private CallbackTaskC(LeConnection.LeIoPort target, CommChannel key, Packet data) {
        this.target = target;
        this.key = key;
        this.data = data;
    }

    /**
     * Captures all three values at creation, so the report describes the send as it was when the
     * task was built.
     */
    public static Runnable create(LeConnection.LeIoPort target, CommChannel key, Packet data) {
        return new CallbackTaskC(target, key, data);
    }

    @Override
    public void run() {
        target.fireSendDone(key, data);
    }
}
