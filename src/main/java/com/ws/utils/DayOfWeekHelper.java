package com.ws.utils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The weekday and day number of an instant, in the local or a given time zone.
 */
public class DayOfWeekHelper
{
    private final Calendar calendar;

    public DayOfWeekHelper()
    {
        this(System.currentTimeMillis());
    }

    public DayOfWeekHelper(long millis)
    {
        this(millis, TimeZone.getDefault());
    }

    public DayOfWeekHelper(long millis, String timeZoneId)
    {
        this(millis, TimeZone.getTimeZone(timeZoneId));
    }

    private DayOfWeekHelper(long millis, TimeZone zone)
    {
        calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(millis);
    }

    /**
     * 0 for Monday to 6 for Sunday.
     */
    public int getDayOfWeek()
    {
        return (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    /**
     * Days since 1970-01-01 in this zone; two instants on the same date give the same number.
     */
    public int getDay()
    {
        long local = calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        return (int) Math.floor(local / 86400000.0);
    }
}
