package com.ws.commons.proto.binary;

import android.util.Log;

import com.ws.commons.util.KeyIds;
import com.ws.utils.ByteUtils;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;

public class Proto implements PacketWriter {

    public byte type;
    public short sequence;
    public byte trailer;
    protected int lengthOffset;

    private static short sequenceCounter = 0;


    @Override
    public int writeTo(ByteBuffer buf) {
        sequenceCounter++;
        sequence = sequenceCounter;
        buf.putShort(sequence);
        buf.put((byte) this.type);
        //reserve 1 byte for length
        lengthOffset = buf.position();
        buf.put(trailer);
        return 4;
    }


    protected void writeLength(ByteBuffer buf) {
        int length, oldPos;
        //write length
        oldPos = buf.position();
        length = buf.position() - lengthOffset - 1;
        buf.position(lengthOffset);
        buf.put((byte) length);
        buf.position(oldPos);
    }




    /**
     * Status packet, type 0.
     */
    public static class StatusPacket extends Proto {

        private byte code = 0;
        private short version = 3;
        private long clientId = 0;
        private long serverId = 0;
        private short extra = 0;

        @Override
        public int writeTo(ByteBuffer buf) {
            type = 0;
            super.writeTo(buf);
            buf.put(code);
            buf.putShort(version);
            buf.putLong(clientId);
            buf.putLong(serverId);
            buf.putShort(extra);
            writeLength(buf);
            return buf.position();
        }
    }

    /**
     * Timestamp packet, type 2, carrying the current time in seconds.
     */
    public static class TimestampPacket extends Proto {
        private int timestamp = (int) (System.currentTimeMillis() / 1000);

        @Override
        public int writeTo(ByteBuffer buf) {
            type = 2;
            super.writeTo(buf);
            buf.putInt(timestamp);
            writeLength(buf);
            return buf.position();
        }
    }

    /**
     * LAN discovery request for a device's role and keys (reply service 1).
     */
    public static class RequestRole extends StatusPacket {
    }

    /**
     * LAN discovery request for a device's info (reply service 3).
     */
    public static class RequestInfo extends TimestampPacket {
    }

    /**
     * Join request, type 0x0A, carrying the key block.
     */
    public static class RequestJoin extends Proto {
        private static final String tag = RequestJoin.class.getSimpleName();
        private static Random random = new SecureRandom();
        private long requestId;
        private long nonce;
        private int senderId;
        private short flags = (short) 0xefff;

        private KeyInfo keyInfo;

        public static class KeyInfo implements ISaveRestore {
            public byte[] keyBlock = new byte[42];

            public KeyInfo() {
                ByteBuffer keyBuffer = ByteBuffer.wrap(keyBlock);
                keyBuffer.putInt(KeyIds.toKeyId("UAK1"));
                //length
                keyBuffer.put((byte) 16);
                //uak
                byte[] uak = new byte[16];
                random.nextBytes(uak);
                keyBuffer.put(uak);

                keyBuffer.putInt(KeyIds.toKeyId("LLK1"));
                //length
                keyBuffer.put((byte) 16);
                //llk
                byte[] llk = new byte[16];
                random.nextBytes(llk);
                keyBuffer.put(llk);
            }

            @Override
            @SuppressWarnings("unchecked")
            public void save(Map map) {
                ISRUtil.saveObject(ByteUtils.toHex(keyBlock), "keys", map);
                Log.i(tag, "stored keys:" + ByteUtils.toHex(keyBlock));
            }

            public void writeLlkKey(byte[] llk) {
                System.arraycopy(llk, 0, keyBlock, 26, 16);
            }

            @Override
            @SuppressWarnings("unchecked")
            public Object restore(Map map) {
                keyBlock = ByteUtils.fromHex(((String) ISRUtil.restoreObject("keys", "keys", map)).toCharArray());
                Log.i(tag, "restored keys:" + ByteUtils.toHex(keyBlock));
                return this;
            }

            @Override
            public String toString() {
                return "uak1 and llk1:" + ByteUtils.toHex(keyBlock);
            }
        }

        public RequestJoin(KeyInfo keyInfo) {
            this.keyInfo = keyInfo;
        }

        @Override
        public int writeTo(ByteBuffer buf) {
            type = 0x0A;
            super.writeTo(buf);
            buf.putInt(senderId);
            buf.putLong(requestId);
            buf.putShort(flags);
            buf.putLong(nonce);
            //command key id
            buf.put((byte) 2);
            //key block
            buf.put(keyInfo.keyBlock);
            writeLength(buf);
            return buf.position();
        }
    }


}
