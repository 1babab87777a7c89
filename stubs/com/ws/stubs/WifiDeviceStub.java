/*
 * Stand-in for a Wi-Fi (UDP) bulb or smart plug of the app's LAN protocol. It is not the device's
 * firmware: the started stand-ins share one discovery listener on 127.0.0.1:7681 (where the app's
 * discovery goes when the DHCP info points at 127.0.0.1); each one answers from a loopback address
 * of its own (127.0.0.2, 127.0.0.3, ...: the same one again when a device id is started again in the
 * JVM), as each device on a LAN has its own, which the app then keeps as the device's address. It answers discovery (info and role/key replies), join, and the encrypted
 * control and timer sessions with the frames the app expects, built and read with the app's own
 * codec (EncryptedPacket, FramedPacket, AesKeys) and the device key (LLK). A plug reports protocol
 * 2 in its role reply (its frames then carry 16-bit tag and length, and timers are answered as the
 * protocol-2 timer tasks read them), a bulb protocol 3. It keeps every frame it received in
 * `received`, its timers in `timers` (and by slot in `slots`, with their fire times in `fires`),
 * and the state the commands set in `on` and `color`.
 */
package com.ws.stubs;

import com.ws.commons.proto.binary.EncryptedPacket;
import com.ws.commons.util.AesKeys;
import com.ws.commons.util.KeyIds;
import com.ws.up.base.codec.BasePacket;
import com.ws.up.base.codec.BufferProcessor;
import com.ws.up.frame.UniId;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

public class WifiDeviceStub {
    /** Models as the app reads them from the info reply: a RGBCW light and a plug. */
    public static final int BULB = 10240, PLUG = 10256;
    public static final int PORT = 7681;

    /** One frame the stand-in received. */
    public static class Frame {
        public int seq, tag, code, version;
        public boolean encrypted;
        public byte[] body;

        @Override
        public String toString() {
            return "{seq:" + seq + ", tag:" + tag + ", code:" + code + ", encrypted:" + encrypted + "}";
        }
    }

    public final long id;
    public final int model;
    public final List<Frame> received = new CopyOnWriteArrayList<>();
    public volatile boolean on = false;
    /** r, g, b, cold, warm of the last colour command. */
    public volatile int[] color = new int[5];
    /** The device key the app learns from the role reply, or the one a join request hands over. */
    public volatile byte[] llk = new byte[16];
    /** Timer ids set (protocol-2 op 0, or an enabled slot write, op 1) and not deleted (op 2, or a disabling write). */
    public final List<Short> timers = new CopyOnWriteArrayList<>();
    /** The timer id each slot holds, by slot number, as the slot writes (op 1) left them. */
    public final Map<Integer, Short> slots = new ConcurrentHashMap<>();
    /** When each slot's timer is written to fire (UTC millis), as the slot writes (op 1) left them. */
    public final Map<Integer, Long> fires = new ConcurrentHashMap<>();
    /** The protocol the role reply reports: 2 for a plug, 3 for a bulb; a test may set it. */
    public volatile int protocol;

    private static final List<WifiDeviceStub> started = new CopyOnWriteArrayList<>();
    private static DatagramSocket discovery;
    private static Thread discoveryThread;
    /** The address each device id answered from: a device started again keeps it, as a real one does. */
    private static final Map<Long, InetSocketAddress> addresses = new ConcurrentHashMap<>();
    /** Sends the session answers, in the order their requests came. */
    private static final ScheduledExecutorService answers = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "WifiDeviceStub answers");
        t.setDaemon(true);
        return t;
    });

    private final DatagramSocket socket;
    private Thread thread;
    private int lastSeq = -1, lastTag = -1;

    public WifiDeviceStub(int model) throws Exception {
        this(validId(0x535400000000L | (model & 0xFFFF)), model);
    }

    public WifiDeviceStub(long id, int model) throws Exception {
        this.id = id;
        this.model = model;
        this.protocol = model >= PLUG ? 2 : 3;
        new Random(id).nextBytes(llk);
        InetSocketAddress at = addresses.get(id);
        socket = new DatagramSocket(at != null ? at : new InetSocketAddress(
                InetAddress.getByAddress(new byte[]{127, 0, 0, (byte) (2 + addresses.size())}), 0));
        addresses.put(id, (InetSocketAddress) socket.getLocalSocketAddress());
    }

    /**
     * A device id the app accepts: its last two bytes are the first two of the AES encryption (key
     * 0F..00, IV 00..0F) of its first six bytes.
     */
    public static long validId(long prefix48) throws Exception {
        byte[] block = new byte[16];
        new BufferProcessor(block, 0).writeLong(prefix48 << 16);
        AesKeys.Key key = new AesKeys.Key();
        for (byte i = 0; i < 16; ++i) {
            key.iv[i] = i;
            key.key[15 - i] = i;
        }
        byte[] out = AesKeys.createCipher(key, 0, Cipher.ENCRYPT_MODE).doFinal(block);
        return (prefix48 << 16) | ((out[0] & 0xFF) << 8) | (out[1] & 0xFF);
    }

    public WifiDeviceStub start() throws Exception {
        synchronized (started) {
            started.add(this);
            if (discovery == null) {
                discovery = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
                discoveryThread = listen(discovery, null);
            }
        }
        thread = listen(socket, this);
        return this;
    }

    public void close() {
        release(socket, thread);
        synchronized (started) {
            started.remove(this);
            if (started.isEmpty() && discovery != null) {
                release(discovery, discoveryThread);
                discovery = null;
            }
        }
    }

    /** Closes the socket; its port is free again once the thread listening on it has left receive(). */
    private static void release(DatagramSocket s, Thread t) {
        s.close();
        try {
            if (t != null) t.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public byte[] getIp() {
        return socket.getLocalAddress().getAddress();
    }

    /** The last received command with this code (0 on/off, 1 timer, 3 colour, 5 level), or null. */
    public Frame lastCommand(int code) {
        Frame found = null;
        for (Frame f : received) {
            if (f.encrypted && f.tag == 6 && f.code == code) {
                found = f;
            }
        }
        return found;
    }

    /** Receives on the socket: for one device, or (device null) discovery for every started one. */
    private static Thread listen(final DatagramSocket in, final WifiDeviceStub device) {
        Thread thread = new Thread(() -> {
            byte[] data = new byte[512];
            while (!in.isClosed()) {
                DatagramPacket dp = new DatagramPacket(data, data.length);
                try {
                    in.receive(dp);
                    for (WifiDeviceStub d : device != null ? java.util.Collections.singletonList(device) : started) {
                        d.handle(dp);
                    }
                } catch (Exception e) {
                    if (!in.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        }, "WifiDeviceStub");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private synchronized void handle(DatagramPacket dp) throws Exception {
        ByteBuffer bb = ByteBuffer.allocate(dp.getLength());
        bb.put(dp.getData(), 0, dp.getLength());
        EncryptedPacket ep = EncryptedPacket.parse(bb);
        if (ep.payload == null) {
            return;
        }
        byte[] payload = new byte[ep.payload.remaining()];
        ep.payload.get(payload);
        // The app seals commands with this device's key; the frame's sender is the phone, whose key
        // the app's parser looks up, so the inner layer is opened here with the device key.
        if (ep.innerKeyId == KeyIds.toKeyId("LLK1")) {
            payload = cipher(Cipher.DECRYPT_MODE).doFinal(payload);
        }

        BasePacket.FramedPacket request = new BasePacket.FramedPacket();
        // Protocol 2 frames carry a 16-bit tag (below 39) and a 16-bit length flagged 0x7000.
        request.setVersion(payload[2] == 0 && (payload[4] & 0xF0) == 0x70 ? 2 : 3);
        BufferProcessor reader = new BufferProcessor(payload, 0);
        reader.readFrom(request);
        Frame f = new Frame();
        f.version = request.getVersion();
        f.seq = request.seq & 0xFFFF;
        f.tag = request.tag & 0xFF;
        f.encrypted = ep.encrypted;
        f.body = new byte[request.body_size & (f.version < 3 ? 0x0FFF : 0xFF)];
        System.arraycopy(payload, reader.getReadPos(), f.body, 0, f.body.length);
        f.code = f.body.length > 0 ? f.body[0] & 0xFF : -1;
        // The app sends every datagram twice: the copy is neither kept nor answered again.
        if (f.seq == lastSeq && f.tag == lastTag) {
            return;
        }
        lastSeq = f.seq;
        lastTag = f.tag;
        received.add(f);

        SocketAddress from = dp.getSocketAddress();
        if (!ep.encrypted) {
            answerPlain(f, from);
        } else {
            // The app starts reading the reply only after its own send returns, which on a busy
            // machine can take a while; the listener goes on receiving meanwhile.
            answers.schedule(() -> {
                synchronized (this) {
                    answerSession(f, from);
                }
                return null;
            }, 200, TimeUnit.MILLISECONDS);
        }
    }

    /** Discovery (role 0 / info 2) gets the info and the role/key replies; a join hands over the key. */
    private void answerPlain(Frame f, SocketAddress to) throws Exception {
        if (f.tag == 10) {
            // RequestJoin body: sender u32, request u64, flags u16, nonce u64, key id count u8, then
            // the key block whose LLK sits at 26..42.
            System.arraycopy(f.body, 23 + 26, llk, 0, 16);
            send(to, false, f, 11, bp -> bp.writeByte((byte) 0));
            return;
        }
        final BasePacket.RepInfo info = new BasePacket.RepInfo();
        info.versionA = (short) model;
        send(to, false, f, 3, bp -> bp.writeByte((byte) 0).writeTo(info));
        send(to, false, f, 1, bp -> bp.writeByte((byte) 1).writeByte((byte) 0).writeShort((short) 0)
                .writeLong(id).writeLong(System.currentTimeMillis() / 1000).writeShort((short) 0)
                .writeByte((byte) 1).writeInt(1).writeInt(16).writeInt(0).writeInt(0).writeByte((byte) 1)
                .writeBytes(llk));
    }

    /** Session replies: the request tag + 1, the same seq, status 0 and the data each command reads. */
    private void answerSession(Frame f, SocketAddress to) throws Exception {
        switch (f.tag) {
            case 0: // role: protocol version, device id, phone id, value
                send(to, true, f, 1, bp -> bp.writeByte((byte) 0).writeByte((byte) protocol)
                        .writeField(new UniId(id)).writeField(new UniId(0L)).writeShort((short) 0));
                break;
            case 10: // join: the id joined under
                send(to, true, f, 11, bp -> bp.writeByte((byte) 0).writeField(new UniId(id)));
                break;
            case 6: // control: apply it; a timer command echoes command and op, others give the state as a u32
                if (f.code == 1) {
                    final int op = f.body.length > 1 ? f.body[1] : -1;
                    if (op == 0 || op == 2) {
                        Short timerId = new BufferProcessor(f.body, 2).readShort((short) 0);
                        timers.remove(timerId);
                        if (op == 0) {
                            timers.add(timerId);
                        }
                    } else if (op == 1) {
                        // a slot write: the slot's bit, then the timer's id and whether it is on
                        BufferProcessor write = new BufferProcessor(f.body, 2);
                        int slot = Integer.numberOfTrailingZeros(write.readByte((byte) 0) & 0xFF);
                        Short timerId = write.readShort((short) 0);
                        Short old = slots.remove(slot);
                        timers.remove(old);
                        timers.remove(timerId);
                        fires.remove(slot);
                        if (write.readByte((byte) 0) == 1) {
                            slots.put(slot, timerId);
                            timers.add(timerId);
                            write.readInt(0); // the setup time, then the invoke time, in seconds
                            fires.put(slot, write.readInt(0) * 1000L);
                        }
                    }
                    send(to, true, f, 7, bp -> {
                        bp.writeByte((byte) 0).writeByte((byte) 1).writeByte((byte) op);
                        if (op == 3) {
                            bp.writeByte((byte) timers.size());
                            for (short t : timers) {
                                bp.writeShort(t);
                            }
                        }
                    });
                } else {
                    apply(f);
                    send(to, true, f, 7, bp -> bp.writeByte((byte) 0).writeInt(on ? 1 : 0));
                }
                break;
            default:
                if ((f.tag & 1) == 0) {
                    send(to, true, f, f.tag + 1, bp -> bp.writeByte((byte) 0).writeByte((byte) 0));
                }
                break;
        }
    }

    private void apply(Frame f) {
        BufferProcessor content = new BufferProcessor(f.body, 1);
        if (f.code == 0) {
            BasePacket.CommandPacket.FlagPacket state = new BasePacket.CommandPacket.FlagPacket();
            state.setVersion(f.version);
            content.readFrom(state);
            on = state.invert != 0;
        } else if (f.code == 3) {
            BasePacket.CommandPacket.ColorScenePacket scene = new BasePacket.CommandPacket.ColorScenePacket(0);
            scene.setVersion(f.version);
            content.readFrom(scene);
            if (!scene.nodes.isEmpty()) {
                BasePacket.CommandPacket.ColorScenePacket.RgbcwNode n = scene.nodes.get(scene.nodes.size() - 1);
                color = new int[]{n.red & 0xFF, n.green & 0xFF, n.blue & 0xFF, n.cold & 0xFF, n.warm & 0xFF};
                on = true;
            }
        }
    }

    private Cipher cipher(int mode) {
        byte[] iv = new byte[16];
        for (byte i = 0; i < 16; ++i) {
            iv[i] = i;
        }
        return AesKeys.createCipher(new AesKeys.Key(llk, iv), 0, mode);
    }

    interface Fill {
        void fill(BufferProcessor bp);
    }

    /** Packs a reply frame (seq, tag, len, body; the request's version) into the app's 0x55AA frame. */
    private void send(SocketAddress to, boolean encrypted, Frame request, int tag, final Fill body) throws Exception {
        final BasePacket.FramedPacket frame = new BasePacket.FramedPacket();
        frame.setVersion(request.version);
        frame.seq = (short) request.seq;
        frame.tag = (short) tag;
        frame.body = new BufferProcessor.FieldCodec() {
            @Override
            public int encode(byte[] buf, int pos) {
                BufferProcessor bp = new BufferProcessor(buf, pos);
                body.fill(bp);
                return bp.getWritePos() - pos;
            }

            @Override
            public int decode(byte[] buf, int pos) {
                return 0;
            }
        };
        EncryptedPacket ep = new EncryptedPacket();
        ep.encrypted = encrypted;
        ep.senderId = id;
        sendPacked(socket, to, ep, frame);
    }

    /** Packs a frame into the 0x55AA frame of ep (encrypted as ep says) and sends it. Also used by RelayStub. */
    static void sendPacked(DatagramSocket socket, SocketAddress to, EncryptedPacket ep, BasePacket.FramedPacket frame) throws Exception {
        ByteBuffer out = ep.encryptAndPack(buf -> {
            BufferProcessor bp = new BufferProcessor(buf.array(), buf.position());
            bp.writeTo(frame);
            buf.position(bp.getWritePos());
            return buf.position();
        }, true);
        out.flip();
        byte[] bytes = new byte[out.remaining()];
        out.get(bytes);
        socket.send(new DatagramPacket(bytes, bytes.length, to));
    }
}
