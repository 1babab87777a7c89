package com.ws.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ws.commons.proto.binary.Proto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilTest
{
    @Test
    public void throttlePassesOncePerPeriodAndOnlyTryAcquireRestarts() throws Exception
    {
        Util.Throttle throttle = new Util.Throttle(150);
        assertTrue(throttle.isElapsed());
        assertTrue(throttle.tryAcquire());
        assertFalse(throttle.tryAcquire());
        assertFalse(throttle.isElapsed());
        assertFalse(throttle.isExpired());
        Thread.sleep(200);
        // Checking does not restart the period: the pass is still due afterwards.
        assertTrue(throttle.isElapsed());
        assertTrue(throttle.isExpired());
        assertTrue(throttle.tryAcquire());
        assertFalse(throttle.tryAcquire());

        Util.RateGate gate = new Util.RateGate(10000);
        assertTrue(gate.tryPass());
        assertFalse(gate.tryPass());
    }

    @Test
    public void uiColorGivesIntChannelsFromHsvAndArgb()
    {
        Util.UIColor red = new Util.UIColor(0.0, 1.0, 1.0);
        assertEquals(255, red.red());
        assertEquals(0, red.green());
        assertEquals(0, red.blue());
        assertEquals(0xFFFF0000, red.d());

        Util.UIColor teal = new Util.UIColor(0xFF336699);
        assertEquals(0x33, teal.red());
        assertEquals(0x66, teal.green());
        assertEquals(0x99, teal.blue());
        assertEquals(0.5833, teal.getHue(), 0.001);
        assertEquals(0.6, teal.getBrightness(), 0.001);

        Util.UIColor white = new Util.UIColor(255, 255, 255);
        assertEquals(0.0, white.getSaturation(), 0.0);
        assertEquals(0xFFFFFFFF, white.d());
    }

    @Test
    public void colorPointIsThePointTheCodecReads()
    {
        Util.Point white = new Util.ColorPoint(0.25, 0.5).scaled(2, 0.5);
        assertEquals(0.5, white.x, 0.0);
        assertEquals(0.25, white.y, 0.0);
    }

    @Test
    public void bytesAreBigEndianAndCutToSize()
    {
        assertArrayEquals(new byte[] { 0x12, 0x34, 0x56, 0x78 }, Util.intToBytes(0x12345678));
        assertArrayEquals(new byte[] { 1, 2 }, Util.subBytes(new byte[] { 1, 2, 3 }, 0, 2));
        assertEquals(16, Util.toFixedBytes("a phone name longer than 16", 16).length);
        assertEquals(3, Util.toFixedBytes("abc", 16).length);
    }

    @Test
    public void unsignedConversionsAgree()
    {
        assertEquals(0xFFFE, ByteUtil.toUnsigned((short) -2));
        assertEquals(0xFFFE, PeerDecoder.toInt((short) -2));
        assertEquals(0x80, ByteUtil.toUnsigned((byte) 0x80));
        assertEquals((short) 255, ByteUtil.unsignedByte((byte) -1));
        assertEquals((short) 0x1234, ByteUtil.combine((short) 0x1200, 0x34));
        assertEquals((byte) 0x85, ByteUtil.setBit((byte) 0x81, 2));
    }

    @Test
    public void hexRoundTripsAndDumpsForLogs()
    {
        byte[] data = { 0, 1, (byte) 0xAB, (byte) 0xFF, 0x7F };
        assertEquals("0001ABFF7F", ByteUtils.toHex(data));
        assertEquals("0001", ByteUtils.toHex(data, 2));
        assertArrayEquals(data, ByteUtils.fromHex(ByteUtils.toHex(data).toCharArray()));
        assertArrayEquals(data, ByteUtils.fromHex("0001abff7f".toCharArray()));
        assertEquals("(2) AB FF", ByteUtils.format(data, 2, 2));

        // The join keys are stored as toHex text and read back with fromHex.
        Proto.RequestJoin.KeyInfo keys = new Proto.RequestJoin.KeyInfo();
        Map stored = new HashMap();
        keys.save(stored);
        Proto.RequestJoin.KeyInfo restored = new Proto.RequestJoin.KeyInfo();
        restored.restore(stored);
        assertArrayEquals(keys.keyBlock, restored.keyBlock);
    }
}
