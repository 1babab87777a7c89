/*
 * Runnable that reports a failed send by calling fireSendFail on a LeIoPort with the channel and
 * packet that were captured.
 */
package com.ws.up.base.comm;

import com.ws.up.base.packet.Packet;

final class CallbackTaskD implements Runnable {
    private final LeConnection.LeIoPort target;
    private final CommChannel key;
    private final Packet data;

    private CallbackTaskD(LeConnection.LeIoPort target, CommChannel key, Packet data) {
        this.target = target;
        this.key = key;
        this.data = data;
    }

    /**
     * Captures all three values at creation; running the task later reports exactly that channel
     * and packet as failed.
     */
    public static Runnable create(LeConnection.LeIoPort target, CommChannel key, Packet data) {
        return new CallbackTaskD(target, key, data);
    }

    @Override
    public void run() {
        target.fireSendFail(key, data);
    }
}
