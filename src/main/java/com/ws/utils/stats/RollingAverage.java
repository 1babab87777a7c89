package com.ws.utils.stats;

/**
 * The mean of the last window values pushed.
 */
public class RollingAverage
{
    private final int[] values;
    private int count = 0;
    private int next = 0;
    private long sum = 0;

    public RollingAverage(int window)
    {
        values = new int[window];
    }

    public synchronized void push(int value)
    {
        if(count == values.length)
            sum -= values[next];
        else
            count++;
        values[next] = value;
        sum += value;
        next = (next + 1) % values.length;
    }

    /**
     * 0 before any value is pushed.
     */
    public synchronized double average()
    {
        return count == 0 ? 0 : (double) sum / count;
    }

    public synchronized void reset()
    {
        count = 0;
        next = 0;
        sum = 0;
    }
}
