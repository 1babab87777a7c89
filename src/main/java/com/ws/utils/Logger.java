package com.ws.utils;

import android.util.Log;

/**
 * A thin wrapper over android.util.Log.
 */
public class Logger
{
    public static void log(String tag, String msg)
    {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg)
    {
        Log.d(tag, msg);
    }

    /**
     * Logs the bytes as a hex dump.
     */
    public static void dump(String tag, byte[] data)
    {
        Log.d(tag, ByteUtils.format(data));
    }
}
