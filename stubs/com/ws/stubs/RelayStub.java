/*
 * Stand-in for the relay server (`relay.example`, UDP 5000) that tells the app which of its known
 * devices are online away from the LAN. It is not the real server: it listens on a loopback UDP
 * port, reads each presence query (tag 22, a KeyPacket naming one device id) with the app's own
 * codec, and answers it (tag 23: status 0, then a ListPacket whose items are the addresses of that
 * device when it was put `online`, none otherwise). It keeps the device ids it was asked about in
 * `queries`. It does not forward device traffic.
 */
package com.ws.stubs;

import com.ws.commons.proto.binary.EncryptedPacket;
import com.ws.up.base.codec.BasePacket;
import com.ws.up.base.codec.BufferProcessor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RelayStub implements Runnable {
    public static final int PORT = 5000;

    public final List<Long> queries = new CopyOnWriteArrayList<>();
    private final Map<Long, BasePacket.AddressEntry> online = new ConcurrentHashMap<>();
    private final DatagramSocket socket;

    public RelayStub() throws Exception {
        this("127.0.0.1", PORT);
    }

    public RelayStub(String host, int port) throws Exception {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), port));
    }

    /** Reports the device as reachable at ip:port from now on. */
    public void online(long deviceId, byte[] ip, int port) {
        BasePacket.AddressEntry entry = new BasePacket.AddressEntry();
        entry.address = ip;
        entry.port = (short) port;
        online.put(deviceId, entry);
    }

    public RelayStub start() {
        Thread thread = new Thread(this, "RelayStub");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] data = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket dp = new DatagramPacket(data, data.length);
            try {
                socket.receive(dp);
                ByteBuffer bb = ByteBuffer.allocate(dp.getLength());
                bb.put(data, 0, dp.getLength());
                EncryptedPacket ep = EncryptedPacket.parse(bb);
                if (ep.payload == null) {
                    continue;
                }
                byte[] payload = new byte[ep.payload.remaining()];
                ep.payload.get(payload);
                BasePacket.FramedPacket query = new BasePacket.FramedPacket();
                BasePacket.KeyPacket key = new BasePacket.KeyPacket();
                query.body = key;
                new BufferProcessor(payload, 0).readFrom(query);
                if (query.tag == 22) {
                    long deviceId = new BufferProcessor(key.keyB, 0).readLong(0L);
                    queries.add(deviceId);
                    answer(query.seq, key.keyB, online.get(deviceId), dp);
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void answer(short seq, byte[] deviceId, BasePacket.AddressEntry entry, DatagramPacket to) throws Exception {
        final BasePacket.ListPacket list = new BasePacket.ListPacket();
        list.keyB = deviceId;
        if (entry != null) {
            list.items.add(entry);
        }
        list.count = (byte) list.items.size();
        final BasePacket.FramedPacket frame = new BasePacket.FramedPacket();
        frame.seq = seq;
        frame.tag = 23;
        frame.body = new BufferProcessor.FieldCodec() {
            @Override
            public int encode(byte[] buf, int pos) {
                return new BufferProcessor(buf, pos).writeByte((byte) 0).writeTo(list).getWritePos() - pos;
            }

            @Override
            public int decode(byte[] buf, int pos) {
                return 0;
            }
        };
        EncryptedPacket reply = new EncryptedPacket();
        reply.encrypted = true;
        WifiDeviceStub.sendPacked(socket, to.getSocketAddress(), reply, frame);
    }
}
