package com.ws.utils;

import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Byte, map and device-info helpers, and small value types shared by the devices and the UI.
 */
public class Util
{
    /**
     * len bytes of data from offset from.
     */
    public static byte[] subBytes(byte[] data, int from, int len)
    {
        return Arrays.copyOfRange(data, from, from + len);
    }

    /**
     * The 4 bytes of value, big-endian.
     */
    public static byte[] intToBytes(int value)
    {
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }

    /**
     * The UTF-8 bytes of text cut to at most n bytes; null for a null text.
     */
    public static byte[] toFixedBytes(String text, int n)
    {
        if(text == null)
            return null;
        byte[] data = text.getBytes(Charset.forName("UTF-8"));
        return data.length <= n ? data : Arrays.copyOf(data, n);
    }

    /**
     * Puts every key of json into map, nested objects as maps and arrays as lists, and returns map.
     */
    @SuppressWarnings("unchecked")
    public static Map jsonToMap(Map map, JSONObject json) throws JSONException
    {
        Iterator<String> keys = json.keys();
        while(keys.hasNext())
        {
            String key = keys.next();
            map.put(key, fromJson(json.get(key)));
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Object fromJson(Object value) throws JSONException
    {
        if(value instanceof JSONObject)
            return jsonToMap(new java.util.HashMap(), (JSONObject) value);
        if(value instanceof JSONArray)
        {
            JSONArray array = (JSONArray) value;
            List list = new ArrayList();
            for(int i = 0; i < array.length(); i++)
                list.add(fromJson(array.get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Puts the public static fields of Build and Build.VERSION (PRODUCT, MODEL, SDK_INT...) into map
     * under their names.
     */
    @SuppressWarnings("unchecked")
    public static void collectDeviceInfo(Map map)
    {
        for(Class<?> cls : new Class<?>[] { Build.class, Build.VERSION.class })
        {
            for(Field field : cls.getDeclaredFields())
            {
                int mod = field.getModifiers();
                if(!Modifier.isPublic(mod) || !Modifier.isStatic(mod))
                    continue;
                try
                {
                    Object value = field.get(null);
                    map.put(field.getName(), value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
                }
                catch(IllegalAccessException ignored)
                {
                }
            }
        }
    }


    private static long now()
    {
        return System.nanoTime() / 1000000L;
    }

    /**
     * Lets an act through at most once a period. The first call passes.
     */
    public static class Throttle
    {
        private final long periodMs;
        private long last;
        private boolean passed = false;

        public Throttle(long periodMs)
        {
            this.periodMs = periodMs;
        }

        /**
         * True, and the period restarts, when the period has passed since the last pass.
         */
        public synchronized boolean tryAcquire()
        {
            if(!isElapsed())
                return false;
            last = now();
            passed = true;
            return true;
        }

        /**
         * Whether the period has passed since the last pass; does not restart it.
         */
        public synchronized boolean isElapsed()
        {
            return !passed || now() - last >= periodMs;
        }

        public boolean isExpired()
        {
            return isElapsed();
        }
    }

    /**
     * A Throttle used to sample: tryPass lets one call through per period.
     */
    public static class RateGate extends Throttle
    {
        public RateGate(long periodMs)
        {
            super(periodMs);
        }

        public boolean tryPass()
        {
            return tryAcquire();
        }
    }

    public static class Point
    {
        public double x;
        public double y;

        public Point(double x, double y)
        {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * A white point: x is the warm ratio and y the level, both 0..1.
     */
    public static class ColorPoint extends Point
    {
        public ColorPoint(double warm, double cool)
        {
            super(warm, cool);
        }

        public ColorPoint scaled(double sx, double sy)
        {
            return new ColorPoint(x * sx, y * sy);
        }
    }

    /**
     * A colour held as hue, saturation, brightness and alpha, each 0..1.
     */
    public static class UIColor implements ISaveRestore
    {
        private double hue;
        private double saturation;
        private double brightness;
        private double alpha = 1.0;

        public UIColor()
        {
        }

        public UIColor(double hue, double saturation, double brightness)
        {
            this(hue, saturation, brightness, 1.0);
        }

        public UIColor(double hue, double saturation, double brightness, double alpha)
        {
            this.hue = hue;
            this.saturation = saturation;
            this.brightness = brightness;
            this.alpha = alpha;
        }

        /**
         * From red, green and blue, 0..255.
         */
        public UIColor(int red, int green, int blue)
        {
            int max = Math.max(red, Math.max(green, blue));
            int min = Math.min(red, Math.min(green, blue));
            int delta = max - min;
            double h = 0;
            if(delta > 0)
            {
                if(max == red)
                    h = (double) (green - blue) / delta;
                else if(max == green)
                    h = 2.0 + (double) (blue - red) / delta;
                else
                    h = 4.0 + (double) (red - green) / delta;
                h /= 6.0;
                if(h < 0)
                    h += 1.0;
            }
            hue = h;
            saturation = max == 0 ? 0 : (double) delta / max;
            brightness = max / 255.0;
        }

        /**
         * From an ARGB int.
         */
        public UIColor(int argb)
        {
            this((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF);
            alpha = ((argb >>> 24) & 0xFF) / 255.0;
        }

        public double getHue()
        {
            return hue;
        }

        public double getSaturation()
        {
            return saturation;
        }

        public double getBrightness()
        {
            return brightness;
        }

        public int red()
        {
            return channel(5);
        }

        public int green()
        {
            return channel(3);
        }

        public int blue()
        {
            return channel(1);
        }

        /**
         * One channel, 0..255, of the HSV colour; n is 5, 3 or 1 for red, green or blue.
         */
        private int channel(int n)
        {
            double h = (hue - Math.floor(hue)) * 6.0;
            double k = (n + h) % 6.0;
            double v = brightness - brightness * saturation * Math.max(0, Math.min(k, Math.min(4 - k, 1)));
            return (int) Math.round(Math.max(0, Math.min(1, v)) * 255);
        }

        /**
         * The ARGB int.
         */
        public int d()
        {
            int a = (int) Math.round(Math.max(0, Math.min(1, alpha)) * 255);
            return (a << 24) | (red() << 16) | (green() << 8) | blue();
        }

        @Override
        public void save(Map map)
        {
            ISRUtil.saveDouble(hue, "hue", map);
            ISRUtil.saveDouble(saturation, "saturation", map);
            ISRUtil.saveDouble(brightness, "brightness", map);
            ISRUtil.saveDouble(alpha, "alpha", map);
        }

        @Override
        public Object restore(Map map)
        {
            hue = ISRUtil.restoreDouble(hue, "hue", map);
            saturation = ISRUtil.restoreDouble(saturation, "saturation", map);
            brightness = ISRUtil.restoreDouble(brightness, "brightness", map);
            alpha = ISRUtil.restoreDouble(alpha, "alpha", map);
            return this;
        }

        @Override
        public String toString()
        {
            return "UIColor{h=" + hue + ", s=" + saturation + ", v=" + brightness + ", a=" + alpha + "}";
        }
    }
}
