/*
 * Callbacks for received, sent and handled packets; receive and send also get a ResultCallback.
 */
package com.ws.up.base.packet;

import com.ws.up.base.comm.CommChannel;

public interface PacketHandler {
    boolean onReceive(Packet packet, CommChannel.ResultCallback delegator);

    boolean onSend(Packet packet, CommChannel.ResultCallback delegator);

    void handlePacket(Packet packet);
}
