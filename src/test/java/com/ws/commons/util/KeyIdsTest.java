package com.ws.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeyIdsTest
{
    @Test
    public void keyIdIsTheNameAsBigEndianAscii()
    {
        assertEquals(0x55414B31, KeyIds.toKeyId("UAK1"));
        assertEquals(0x4C4C4B31, KeyIds.toKeyId("LLK1"));
    }

    @Test
    public void dhcpIntsAreLittleEndian()
    {
        byte[] ip = IpUtils.toBytes(0x0201A8C0);
        assertArrayEquals(new byte[] { (byte) 192, (byte) 168, 1, 2 }, ip);
        assertEquals("192.168.1.2", IpUtils.toIpString(ip));
    }
}
