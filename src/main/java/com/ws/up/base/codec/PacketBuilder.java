/*
 * Assembles an outgoing Packet for a CommAddr by filling an EncryptedPacket, with its
 * EncryptedHeader and FramedPacket body, and serialising it into the packet's buffer. Construction
 * with fillFlags sets the magic, nonce, sequence and tag; setTarget and setPayloadCodec add ids
 * and payload. setChecksum throws unless a payload is set, writes everything from buffer index 0
 * and sets the packet length, so later changes reach the buffer only when it runs again. The
 * nested FieldCodec classes encode and decode small fixed layouts, and RootCodec and HeaderCodec
 * pick among them from the bytes being decoded.
 */
package com.ws.up.base.codec;

import android.util.Log;

import com.ws.up.base.codec.BasePacket.EncryptedPacket;
import com.ws.up.base.codec.BasePacket.FramedPacket;
import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.comm.UdpConnection;
import com.ws.up.base.packet.Packet;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.utils.IdGenerator;

import java.nio.ByteBuffer;
import java.util.Random;

public class PacketBuilder {
    private static final String TAG = PacketBuilder.class.getSimpleName();

    private static final Random random = new Random();

    private Packet packet;
    private BasePacket.EncryptedPacket header = new EncryptedPacket();

    /**
     * Header and body objects are created even without fillFlags, so the setters never meet null;
     * without fillFlags the other fields keep whatever EncryptedPacket starts them with.
     */
    public PacketBuilder(CommAddr address, boolean fillFlags) {
        header.header = new EncryptedPacket.EncryptedHeader();
        header.body = new BasePacket.FramedPacket();

        // fillFromConnection looks up the connection by packet.address, so packet must exist
        // before it runs.
        packet = new Packet(address);

        if (fillFlags) {
            initHeader();
            initFlags();
            fillFromConnection();
        }
    }

    public void initHeader() {
        header.magic = 21930;
        header.length = 0;
        // Each builder draws a fresh random nonce from the class-wide Random.
        header.nonce = random.nextInt();
    }

    public void initFlags() {
        EncryptedPacket.EncryptedHeader enc = header.header;
    }

    /**
     * Stamps a newly generated idB on every call and sets idC to the target; returns this for
     * chaining.
     */
    public PacketBuilder setTarget(byte cat, UniId target) {
        EncryptedPacket.EncryptedHeader enc = header.header;
        enc.idB = IdGenerator.newId();
        enc.idC = target;
        return this;
    }

    public void fillFromConnection() {
        // The cast expects the connection manager to hold a UdpConnection for this address. When
        // none is found, only an error is logged and seq, tag and body_size keep their earlier
        // values.
        UdpConnection connection = (UdpConnection) CoreData.getInstance().connManager.getConnectionInfo(packet.address);
        if (connection == null) {
            Log.e(TAG, "can not get the connection?");
        } else {
            FramedPacket framed = header.body;
            framed.seq = connection.nextCounter();
            framed.tag = 6;
            framed.body_size = 0;
        }

    }

    public PacketBuilder setPayloadCodec(BufferProcessor.FieldCodec payload) {
        header.body.body = payload;
        return this;
    }

    public Packet getPacket() {
        return packet;
    }

    public PacketBuilder setChecksum() {
        if (header.body.body == null) {
            throw new RuntimeException("command args is null");
        }

        // header.encode returns the number of bytes written, which replaces the 256 that Packet's
        // constructor put in length.
        int length = header.encode(packet.buffer, 0);
        packet.length = length;
        return this;
    }

    public static class UidCodec implements BufferProcessor.FieldCodec {
        public byte kind = -1;
        public UniId uid;

        @Override
        public int encode(byte[] buf, int pos) {
            int start;
            // Writes one kind byte, then the 8-byte uid value in ByteBuffer's default big-endian
            // order, 9 bytes in all. uid must be set, and fewer than 9 free bytes throw
            // BufferOverflowException.
            ByteBuffer byteBuffer = ByteBuffer.wrap(buf, pos, buf.length - pos);
            start = byteBuffer.position();
            byteBuffer.put(this.kind);
            byteBuffer.putLong(this.uid.getLong());
            return byteBuffer.position() - start;
        }

        @Override
        public int decode(byte[] buf, int pos) {
            int start;
            // Reads back the same 9-byte layout; fewer remaining bytes throw
            // BufferUnderflowException.
            ByteBuffer byteBuffer = ByteBuffer.wrap(buf, pos, buf.length - pos);
            start = byteBuffer.position();
            this.kind = byteBuffer.get();
            this.uid = new UniId(byteBuffer.getLong());
            return byteBuffer.position() - start;
        }
    }

    public static class BodyCodec implements BufferProcessor.FieldCodec {
        public byte kind = 3;
        public byte flags = 1;
        public byte mode = 0;
        public BufferProcessor.FieldCodec payload = null;

        @Override
        public int encode(byte[] buf, int pos) {
            int start;
            BufferProcessor buffer = new BufferProcessor(buf, pos);
            start = buffer.getWritePos();
            // Layout is kind, flags, mode, then whatever payload writes; the count is measured
            // from the processor's write position.
            buffer.writeByte(this.kind).writeByte(this.flags).writeByte(this.mode).writeField(this.payload);
            return buffer.getWritePos() - start;
        }

        @Override
        public int decode(byte[] buf, int pos) {
            BufferProcessor buffer = new BufferProcessor(buf, pos);
            int start = buffer.getReadPos();
            this.kind = buffer.readByte();
            this.flags = buffer.readByte();
            this.mode = buffer.readByte();
            int payloadLen = 0;
            // Only mode 0 has a known payload: a PairCodec read straight from buf at pos + 3,
            // outside the processor, so its length is added separately. Other modes leave payload
            // as it was and count only what the processor read.
            switch (this.mode) {
                case 0:
                    this.payload = new PairCodec();
                    payloadLen = payload.decode(buf, pos + 3);
                    break;
                default:
                    break;
            }

            return buffer.getReadPos() - start + payloadLen;
        }

        public static class PairCodec implements BufferProcessor.FieldCodec {
            public byte first = 0;
            public byte second = 0;

            public PairCodec(byte a, byte b) {
                this.first = a;
                this.second = b;
            }

            public PairCodec() {
            }

            @Override
            public int encode(byte[] buf, int pos) {
                int start;
                BufferProcessor buffer = new BufferProcessor(buf, pos);
                start = buffer.getWritePos();
                buffer.writeByte(this.first).writeByte(this.second);
                return buffer.getWritePos() - start;
            }

            @Override
            public int decode(byte[] buf, int pos) {
                // Reads the two bytes directly, so pos + 1 must be inside buf; always reports 2.
                this.first = buf[pos];
                this.second = buf[pos + 1];
                return 2;
            }
        }
    }

    public static class HeaderCodec implements BufferProcessor.FieldCodec {
        public byte kind = -1;
        public BufferProcessor.FieldCodec delegate = null;

        @Override
        public int encode(byte[] buf, int pos) {
            return this.delegate == null ? 0 : this.delegate.encode(buf, pos);
        }

        @Override
        public int decode(byte[] buf, int pos) {
            // Dispatches on the second byte, which BodyCodec itself reads as flags, and then lets
            // the delegate decode from pos. Value 1 selects BodyCodec, matching its default flags;
            // any other value keeps the current delegate, so a fresh HeaderCodec returns 0.
            switch (buf[pos + 1]) {
                case 1:
                    this.delegate = new PacketBuilder.BodyCodec();
                    this.kind = 1;
                    break;
                default:
                    break;
            }

            return this.delegate == null ? 0 : this.delegate.decode(buf, pos);
        }
    }

    public static class AttrCodec implements BufferProcessor.FieldCodec {
        public byte first = 1;
        public byte second = 0;
        public byte third = 0;

        /**
         * first keeps its default of 1; a and b go to second and third.
         */
        public AttrCodec(byte a, byte b) {
            this.second = a;
            this.third = b;
        }

        public AttrCodec() {
        }

        @Override
        public int encode(byte[] buf, int pos) {
            int start;
            BufferProcessor buffer = new BufferProcessor(buf, pos);
            start = buffer.getWritePos();
            buffer.writeByte(this.first).writeByte(this.second).writeByte(this.third);
            return buffer.getWritePos() - start;
        }

        @Override
        public int decode(byte[] buf, int pos) {
            BufferProcessor buffer = new BufferProcessor(buf, pos);
            int start = buffer.getReadPos();
            this.first = buffer.readByte(this.first);
            this.second = buffer.readByte(this.second);
            this.third = buffer.readByte(this.third);
            return buffer.getReadPos() - start;
        }
    }

    public static class RootCodec implements BufferProcessor.FieldCodec {
        public int type = -1;
        public BufferProcessor.FieldCodec delegate = null;

        @Override
        public int encode(byte[] buf, int pos) {
            return 0;
        }

        @Override
        public int decode(byte[] buf, int pos) {
            // The first byte picks the delegate, which then decodes from pos, so that byte becomes
            // UidCodec's kind, AttrCodec's first or BodyCodec's kind. Example: bytes 3, 1, 0 lead
            // from RootCodec to HeaderCodec to BodyCodec, which reads kind 3, flags 1, mode 0 and
            // a PairCodec from pos + 3. Any other first byte keeps the current delegate, so a
            // fresh RootCodec returns 0.
            switch (buf[pos]) {
                case 0:
                    this.delegate = new UidCodec();
                    this.type = 0;
                    break;
                case 1:
                    this.delegate = new PacketBuilder.AttrCodec();
                    this.type = 1;
                    break;
                case 3:
                    this.delegate = new PacketBuilder.HeaderCodec();
                    this.type = 3;
                    break;
                default:
                    break;
            }

            return this.delegate != null ? this.delegate.decode(buf, pos) : 0;
        }
    }
}
