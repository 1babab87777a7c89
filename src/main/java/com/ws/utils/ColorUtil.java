package com.ws.utils;

import android.graphics.Color;

/**
 * ARGB int helpers.
 */
public class ColorUtil
{
    public static int red(int color)
    {
        return (color >> 16) & 0xFF;
    }

    public static int green(int color)
    {
        return (color >> 8) & 0xFF;
    }

    public static int blue(int color)
    {
        return color & 0xFF;
    }

    /**
     * The colour fraction t of the way from a to b, channel by channel, alpha included.
     */
    public static int lerpColor(int a, int b, float t)
    {
        int color = 0;
        for(int shift = 0; shift < 32; shift += 8)
        {
            int ca = (a >>> shift) & 0xFF;
            int cb = (b >>> shift) & 0xFF;
            color |= (Math.round(ca + (cb - ca) * t) & 0xFF) << shift;
        }
        return color;
    }

    /**
     * hsv[0] = hue in degrees 0..360, hsv[1] = saturation, hsv[2] = value, both 0..1.
     */
    public static void rgbToHsv(int red, int green, int blue, float[] hsv)
    {
        Color.RGBToHSV(red, green, blue, hsv);
    }

    /**
     * The opaque colour of hue (0..1 for a full turn), saturation and value.
     */
    public static int hsvColor(float hue, float saturation, float value)
    {
        return Color.HSVToColor(new float[] { hue * 360f, saturation, value });
    }
}
