package com.ws.commons.proto.binary;

import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Binary packet frame: fixed header, length, outer key id and salt, followed by the
 * packet header and the payload, padded with 0xff to a multiple of 16 bytes.
 */
public class Packet implements PacketWriter {


    public int outerKeyId;
    public int salt;

    public short length;
    public int timestamp;
    public long nonce;
    public long senderId;
    public short flags;
    //receiver id
    public long receiverId;
    public short subType = 0;
    public short msgType;
    //inner key id
    public int innerKeyId;
    //command payload
    public ByteBuffer payload;

    public int payloadOffset = 0;
    public int bodyOffset = 0;

    private static Random random = new Random();

    @Override
    public int writeTo(ByteBuffer buf) {
        return packTo(buf, false);
    }

    /**
     * @param withHeader true to write the full header; otherwise only the payload, the key ids and
     *                   the message type are written at their offsets
     * @return buffer position after packing
     */
    public int packTo(ByteBuffer buf, boolean withHeader) {
        int packetLengthOffset;
        if (withHeader) {
            salt = random.nextInt();
            buf.putShort((short) 0x55aa);
            packetLengthOffset = buf.position();
            buf.putShort(length);
            buf.putInt(outerKeyId);
            buf.putInt(salt);
            bodyOffset = buf.position();
            buf.putInt(timestamp);
            buf.putLong(nonce);
            buf.putLong(senderId);
            buf.putShort(flags);
            buf.putLong(receiverId);
            buf.putShort(subType);
            buf.putShort(msgType);
            buf.putInt(innerKeyId);
            buf.putLong(0L);
            buf.putShort((short) 0);
            payloadOffset = buf.position();
            buf.put(payload);
        } else {
            //skip the fixed header
            packetLengthOffset = buf.position() + 2;
            bodyOffset = packetLengthOffset + 10;
            //header: 4+8+8+2+8+2+2+4+8+2 = 48
            payloadOffset = bodyOffset + 48;
            //write payload
            buf.position(payloadOffset);
            buf.put(payload);
            //write outer key id, message type and inner key id
            int oldPos = buf.position();
            buf.position(packetLengthOffset + 2);
            buf.putInt(outerKeyId);
            buf.position(payloadOffset - 10 - 6);
            buf.putShort(msgType);
            buf.putInt(innerKeyId);
            buf.position(oldPos);
        }
        int trailerLen = buf.position() - payloadOffset;
        int padding = 16 - (trailerLen & 0x0000000f);
        if (padding != 0 && padding != 16) {
            for (int i = 0; i < padding; i++)
                buf.put((byte) 0xFF);
        }
        int totalLength = buf.position();
        buf.position(packetLengthOffset);
        buf.putShort((short) (totalLength - bodyOffset));
        buf.position(totalLength);
        return totalLength;
    }
}
