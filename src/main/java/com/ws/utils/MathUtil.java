package com.ws.utils;

public class MathUtil
{
    /**
     * The angle of the vector (dx, dy) in degrees, -180..180, 0 along +x.
     */
    public static double angleDegrees(double dx, double dy)
    {
        return Math.toDegrees(Math.atan2(dy, dx));
    }
}
