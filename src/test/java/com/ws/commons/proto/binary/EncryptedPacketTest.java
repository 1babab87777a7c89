package com.ws.commons.proto.binary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ws.commons.util.AesKeys;
import com.ws.commons.util.KeyIds;
import com.ws.up.base.codec.BasePacket;
import com.ws.up.base.codec.BufferProcessor;
import com.ws.up.frame.CoreData;
import com.ws.xlight.LoopbackApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;

/** The 0x55AA UDP frame and the codec rules the device links rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoopbackApp.class)
public class EncryptedPacketTest {
    private static final byte[] BODY = {0x00, 0x07, 0x06, 0x02, 0x00, 0x01};

    private static PacketWriter writer(final byte[] bytes) {
        return buf -> {
            buf.put(bytes);
            return bytes.length;
        };
    }

    private static ByteBuffer received(ByteBuffer packed) {
        packed.flip();
        ByteBuffer in = ByteBuffer.allocate(packed.remaining());
        in.put(packed);
        return in;
    }

    @Test
    public void keylessFrameOfAShortPayloadRoundTrips() {
        ByteBuffer packed = EncryptedPacket.packWithoutKey(writer(BODY), true);
        assertEquals((short) 0x55AA, packed.getShort(0));
        assertEquals(0, (packed.position() - 12) % 16);
        assertEquals(packed.position() - 12, packed.getShort(2));

        EncryptedPacket ep = EncryptedPacket.parse(received(packed));
        assertFalse(ep.encrypted);
        assertEquals(CoreData.getInstance().userPhone.getId().getLong(), ep.senderId);
        byte[] payload = new byte[BODY.length];
        ep.payload.get(payload);
        assertArrayEquals(BODY, payload);
        assertEquals((byte) 0xFF, ep.payload.get()); // padding
    }

    @Test
    public void commandIsSealedWithTheDeviceKeyAndOnlyThatKeyOpensIt() throws Exception {
        long deviceId = 0x0123456789AB7415L;
        Proto.RequestJoin.KeyInfo key = new Proto.RequestJoin.KeyInfo();
        CoreData.getInstance().idKeysMap.put(deviceId, key);

        ByteBuffer packed = EncryptedPacket.pack(writer(BODY), true, deviceId, true);
        assertEquals(KeyIds.toKeyId("UAK1"), packed.getInt(4));
        EncryptedPacket ep = EncryptedPacket.parse(received(packed));
        assertTrue(ep.encrypted);
        assertEquals(KeyIds.toKeyId("LLK1"), ep.innerKeyId);
        assertEquals(deviceId, ep.receiverId);
        byte[] sealed = new byte[ep.payload.remaining()];
        ep.payload.get(sealed);
        assertFalse(Arrays.equals(BODY, Arrays.copyOf(sealed, BODY.length)));

        byte[] iv = new byte[16];
        for (byte i = 0; i < 16; ++i) {
            iv[i] = i;
        }
        byte[] llk = Arrays.copyOfRange(key.keyBlock, 26, 42);
        byte[] opened = AesKeys.createCipher(new AesKeys.Key(llk, iv), 0, Cipher.DECRYPT_MODE).doFinal(sealed);
        assertArrayEquals(BODY, Arrays.copyOf(opened, BODY.length));
        llk[0] ^= 1;
        byte[] wrong = AesKeys.createCipher(new AesKeys.Key(llk, iv), 0, Cipher.DECRYPT_MODE).doFinal(sealed);
        assertFalse(Arrays.equals(BODY, Arrays.copyOf(wrong, BODY.length)));
    }

    @Test
    public void framedCommandRoundTrips() {
        BasePacket.CommandPacket.FlagPacket state = new BasePacket.CommandPacket.FlagPacket();
        state.invert = 1;
        BasePacket.CommandPacket cmd = new BasePacket.CommandPacket();
        cmd.content = state;
        BasePacket.FramedPacket sent = new BasePacket.FramedPacket();
        sent.seq = 0x1234;
        sent.tag = 6;
        sent.body = cmd;
        byte[] buf = new byte[64];
        int len = sent.encode(buf, 0);
        assertEquals(len - 4, buf[3]);

        BasePacket.CommandPacket.FlagPacket readState = new BasePacket.CommandPacket.FlagPacket();
        BasePacket.CommandPacket readCmd = new BasePacket.CommandPacket();
        readCmd.content = readState;
        BasePacket.FramedPacket read = new BasePacket.FramedPacket();
        read.body = readCmd;
        assertEquals(len, new BufferProcessor(buf, 0).readFrom(read).getReadPos());
        assertEquals(1, readState.invert);
    }
}
