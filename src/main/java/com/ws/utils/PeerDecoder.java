package com.ws.utils;

/**
 * Reads the numbers a peer sends.
 */
public class PeerDecoder
{
    /**
     * The unsigned value of a 16-bit field; the same as ByteUtil.toUnsigned.
     */
    public static int toInt(short value)
    {
        return ByteUtil.toUnsigned(value);
    }
}
