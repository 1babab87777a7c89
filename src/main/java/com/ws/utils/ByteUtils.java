package com.ws.utils;

/**
 * Hex conversions and byte dumps for logs.
 */
public class ByteUtils
{
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();


    /**
     * Plain hex, two digits a byte and no separators; fromHex reads it back.
     */
    public static String toHex(byte[] data)
    {
        return toHex(data, data.length);
    }

    public static String toHex(byte[] data, int len)
    {
        return toHex(data, 0, len);
    }

    public static String toHex(byte[] data, int off, int len)
    {
        StringBuilder sb = new StringBuilder(len * 2);
        for(int i = off; i < off + len; i++)
            sb.append(HEX[(data[i] >> 4) & 0xF]).append(HEX[data[i] & 0xF]);
        return sb.toString();
    }

    public static byte[] fromHex(char[] hex)
    {
        byte[] data = new byte[hex.length / 2];
        for(int i = 0; i < data.length; i++)
            data[i] = (byte) ((Character.digit(hex[2 * i], 16) << 4) | Character.digit(hex[2 * i + 1], 16));
        return data;
    }

    /**
     * A dump for logs: the length, then the bytes in hex separated by spaces, e.g. "(3) 01 A0 FF".
     */
    public static String format(byte[] data)
    {
        return format(data, 0, data.length);
    }

    public static String format(byte[] data, int len)
    {
        return format(data, 0, len);
    }

    public static String format(byte[] data, int off, int len)
    {
        StringBuilder sb = new StringBuilder(len * 3 + 8).append('(').append(len).append(')');
        for(int i = off; i < off + len; i++)
            sb.append(' ').append(HEX[(data[i] >> 4) & 0xF]).append(HEX[data[i] & 0xF]);
        return sb.toString();
    }

    /**
     * The low byte of each char.
     */
    public static byte[] charsToBytes(char[] chars)
    {
        byte[] data = new byte[chars.length];
        for(int i = 0; i < chars.length; i++)
            data[i] = (byte) chars[i];
        return data;
    }
}
