package com.ws.utils;

/**
 * Unsigned and bit helpers, and small mutable holders shared with callbacks.
 */
public class ByteUtil
{
    public static int toUnsigned(byte value)
    {
        return value & 0xFF;
    }

    public static int toUnsigned(short value)
    {
        return value & 0xFFFF;
    }

    public static short unsignedByte(byte value)
    {
        return (short) (value & 0xFF);
    }

    /**
     * Sets the bits of b in a.
     */
    public static short combine(short a, int b)
    {
        return (short) (a | b);
    }

    /**
     * Stores v in an int field that held old.
     */
    public static int putValue(int old, long v)
    {
        return (int) v;
    }

    public static byte setBit(byte mask, int pos)
    {
        return (byte) (mask | (1 << pos));
    }

    public static class Counter
    {
        public int value;

        public Counter(int value)
        {
            this.value = value;
        }
    }

    public static class IntHolder
    {
        public int value;

        public IntHolder(int value)
        {
            this.value = value;
        }
    }

    public static class HitFlag
    {
        public boolean hit;

        public HitFlag(boolean hit)
        {
            this.hit = hit;
        }
    }

    public static class ReleaseFlag
    {
        public boolean released;

        public ReleaseFlag(boolean released)
        {
            this.released = released;
        }
    }
}
