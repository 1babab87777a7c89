package com.ws.commons.proto.binary;

import android.util.Log;

import com.ws.commons.util.AesKeys;
import com.ws.commons.util.KeyIds;
import com.ws.up.frame.CoreData;
import com.ws.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Packet with an optional inner (LLK1) and outer (UAK1) encryption layer.
 */
public class EncryptedPacket extends Packet {

    private static final String tag = EncryptedPacket.class.getSimpleName();


    /**
     * pack a packet and encrypt it.
     * @param cmd        command
     * @param encrypted  true if the packet should be encrypted.
     * @param targetUid  target uid
     * @param withHeader true if the full packet header should be written.
     * @return data in <code>ByteBuffer</code>
     */
    public static ByteBuffer pack(PacketWriter cmd, boolean encrypted, long targetUid, boolean withHeader) {
        EncryptedPacket packet = new EncryptedPacket();
        packet.encrypted = encrypted;
        packet.receiverId = targetUid;
        packet.senderId = CoreData.getInstance().userPhone.getId().getLong();
        return packet.encryptAndPack(cmd, withHeader);
    }


    /**
     * pack a packet without encrypt it.
     */
    public static ByteBuffer packWithoutKey(PacketWriter cmd, boolean withHeader) {
        return pack(cmd, false, 0, withHeader);
    }

    /**
     * parse a packet from buffer.
     * @param buffer buffer
     * @return parsed packet
     */
    public static EncryptedPacket parse(ByteBuffer buffer) {
        EncryptedPacket packet = new EncryptedPacket();
        packet.unpack(buffer);
        return packet;
    }

    public boolean encrypted = false;

    /**
     * pack a packet and encrypt it.
     *
     * @param cmd        command
     * @param withHeader true if the full packet header should be written
     * @return data in <code>ByteBuffer</code>
     */
    public ByteBuffer encryptAndPack(PacketWriter cmd, boolean withHeader) {
        ByteBuffer cmdBuf = ByteBuffer.allocate(512);
        cmd.writeTo(cmdBuf);
        cmdBuf.limit(cmdBuf.position());
        cmdBuf.position(0);
        ByteBuffer buffer = ByteBuffer.allocate(512);
        payload = cmdBuf;

        if (encrypted) {
            outerKeyId = KeyIds.toKeyId("UAK1");
            if (receiverId == 0) {
                innerKeyId = 0;
            } else {
                innerKeyId = KeyIds.toKeyId("LLK1");
            }
        } else {
            outerKeyId = 0;
            innerKeyId = 0;
        }
        Log.v(tag, "Encrypt package," + encrypted + String.format(", inner key id:%08x, outer key id:%08x",
                innerKeyId, outerKeyId));
        super.packTo(buffer, withHeader);
        int oldPos;
        Cipher cipher = null;
        //inner encrypt
        if (encrypted && innerKeyId == KeyIds.toKeyId("LLK1")) {
            AesKeys.Key llkKey = AesKeys.getKey(receiverId, KeyIds.toKeyId("LLK1"));
            Log.v(tag, "Encrypt with key:" + llkKey);
            if (llkKey != null) {
                cipher = AesKeys.createCipher(llkKey, 0, Cipher.ENCRYPT_MODE);
            }
        }
        if (cipher != null) {
            oldPos = buffer.position();
            buffer.position(payloadOffset);
            byte[] original = new byte[oldPos - payloadOffset];
            buffer.get(original);
            buffer.position(payloadOffset);
            try {
                byte[] encoded = cipher.doFinal(original);
                buffer.put(encoded);
                Log.d(tag, "Encrypt inner cmd : " + ByteUtils.toHex(original) + " ===> :" + ByteUtils.toHex(encoded));
            } catch (IllegalBlockSizeException | BadPaddingException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(tag, "send cipher null, package will not be encrypted.");
        }

        //write checksum
        int oldPos1 = buffer.position();
        CRC32 crc32 = new CRC32();
        buffer.position(bodyOffset);
        buffer.getInt();
        Log.d(tag, "withHeader: " + withHeader + ", oldPos: " + oldPos1 + ", " + buffer.position());
        byte[] data_ = new byte[oldPos1 - buffer.position()];
        if ((data_.length - 28) % 16 != 0) {
            Log.e(tag, "Cannot pack a message with length(include CRC32) not multi-16: " + data_.length);
        }
        buffer.get(data_);
        crc32.update(data_);
        buffer.position(bodyOffset);
        buffer.putInt((int) crc32.getValue());
        buffer.position(oldPos1);

        //outer encrypt
        cipher = null;
        if (encrypted) {
            AesKeys.Key uakKey = AesKeys.getKey(receiverId, KeyIds.toKeyId("UAK1"));
            if (uakKey != null) {
                cipher = AesKeys.createCipher(uakKey, salt, Cipher.ENCRYPT_MODE);
            }
        }
        if (cipher != null) {
            oldPos = buffer.position();
            buffer.position(bodyOffset);
            byte[] original = new byte[oldPos - bodyOffset];
            buffer.get(original);
            buffer.position(bodyOffset);
            try {
                byte[] encoded = cipher.doFinal(original);
                buffer.put(encoded);
                Log.d(tag, "Encrypt outer package : " + ByteUtils.toHex(original) + " ===> :" + ByteUtils.toHex(encoded));
            } catch (IllegalBlockSizeException | BadPaddingException e) {
                e.printStackTrace();
            }
        }
        return buffer;
    }

    /**
     * parse a packet from a byte buffer
     *
     * @param buffer buffer holding the received data up to its position
     * @return true if parse successfully
     */
    public boolean unpack(ByteBuffer buffer) {
        buffer.limit(buffer.position());
        buffer.position(0);
        //check length
        if (buffer.remaining() < 12) {
            return false;
        }

        //check fixed header
        if (buffer.getShort() != 0x55aa) {
            Log.w(tag, "unpack: fixed header not right!");
            return false;
        }
        length = buffer.getShort();
        outerKeyId = buffer.getInt();
        salt = buffer.getInt();
        if (length != buffer.remaining()) {
            Log.w(tag, "unpack: length error , expected:" + length + ", remains:" + buffer.remaining());
            return false;
        }
        Log.i(tag, "unpack: length right!");
        if ((length & 0x000f) != 0) {
            Log.e(tag, "unpack: length should be multiples of 16!");
            return false;
        }

        //remaining data
        byte[] enc = new byte[length];
        buffer.get(enc);
        Log.i(tag, "original:" + ByteUtils.toHex(enc));
        Log.d(tag, String.format("encryptKeyId:%x, expect:%x", outerKeyId, KeyIds.toKeyId
                ("UAK1")));
        //outer layer decode
        if (outerKeyId == KeyIds.toKeyId("UAK1")) {
            AesKeys.Key key = AesKeys.getKey(senderId, KeyIds.toKeyId("UAK1"));
            if (key == null) {
                return false;
            }
            Cipher decrypt = AesKeys.createCipher(key, salt, Cipher.DECRYPT_MODE);
            try {
                enc = decrypt.doFinal(enc);
            } catch (IllegalBlockSizeException | BadPaddingException e) {
                e.printStackTrace();
            }
            Log.i(tag, "first decode:" + ByteUtils.toHex(enc));
            encrypted = true;
        }

        ByteBuffer packetBuffer = ByteBuffer.wrap(enc);
        //parse the packet data
        timestamp = packetBuffer.getInt();
        nonce = packetBuffer.getLong();
        senderId = packetBuffer.getLong();
        flags = packetBuffer.getShort();
        receiverId = packetBuffer.getLong();
        subType = packetBuffer.getShort();
        msgType = packetBuffer.getShort();
        innerKeyId = packetBuffer.getInt();
        Log.i(tag, String.format("unpack: packet from sender:%08X, to receiver:%08X", senderId, receiverId));
        packetBuffer.getLong();//0000000000000000
        packetBuffer.getShort();//0000

        if ((packetBuffer.remaining() & 0x0000000f) != 0) {
            Log.w(tag, "unpack: command cipher length not multiples of 16");
            return false;
        }

        //parse the command
        payload = ByteBuffer.allocate(Math.max(256, packetBuffer.remaining()));
        while (packetBuffer.remaining() > 0) {
            payload.put(packetBuffer.get());
        }
        payload.flip();
        //inner layer decode
        if (innerKeyId == KeyIds.toKeyId("LLK1")) {
            AesKeys.Key key = AesKeys.getKey(senderId, innerKeyId);
            if (key == null) {
                return false;
            }
            Cipher decrypt = AesKeys.createCipher(key, 0, Cipher.DECRYPT_MODE);
            byte[] enc2 = new byte[payload.remaining()];
            payload.get(enc2);
            try {
                enc2 = decrypt.doFinal(enc2);
            } catch (IllegalBlockSizeException | BadPaddingException e) {
                e.printStackTrace();
            }
            Log.i(tag, "decoded cmd:" + ByteUtils.toHex(enc2));
            payload.limit(enc2.length);
            payload.position(0);
            payload.put(enc2);
            payload.flip();
        } else {
            Log.d(tag, String.format("cmdKeyId:%X, expect:%X", innerKeyId,
                    KeyIds.toKeyId("LLK1")));
        }

        return true;
    }
}
