/*
 * Sends the DatagramPacket held as the first element of the pair through the request's socket, as
 * a task for a queue. An IOException is only printed, so the sender gets no report of the failure.
 */
package com.ws.up.base.comm;

import android.util.Pair;

import java.io.IOException;
import java.net.DatagramPacket;

/**
 * Sends the datagram of a queued packet pair
 */
class UdpSendTask implements Runnable
{
    final UdpManager.SendRequest connection;
    final Pair packetPair;

    UdpSendTask(UdpManager.SendRequest conn, Pair pair) {
        connection = conn;
        packetPair = pair;
    }

    @Override
    public void run() {
        try {
            connection.socket.send((DatagramPacket) packetPair.first);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
