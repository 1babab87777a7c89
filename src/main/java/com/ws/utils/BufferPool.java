/*
 * Bounded, lock-guarded FIFO of objects: push appends at the tail, acquire takes from the head,
 * and remove drops a given object. Each successful push posts an AddCallback, and each object
 * pushed out to make room posts an EvictCallback, both through the public dispatcher; those
 * callbacks cast each receiver to BufferListener and call onAdded or onEvicted later from
 * TaskPool's fast queue.
 */
package com.ws.utils;

import android.util.Log;

import java.util.LinkedList;

public class BufferPool
{
    public static final String logTag = BufferPool.class.getSimpleName();

    private int maxSize = 32;
    private LinkedList<Object> pool = new LinkedList<Object>();
    private Object lock = new Object();


    public static class BufferListener
    {
        public void onAdded(final Object item) { }
        public void onEvicted(final Object item) { }
    }

    public final CallbackDispatcher dispatcher = new CallbackDispatcher();


    public BufferPool()
    {
        this(32);
    }


    public BufferPool(int maxSize)
    {
        // A size below 1 is refused because push could then never hold an item.
        if(maxSize < 1)
            throw new IllegalStateException("BufferPool must init with maxSize >= 1!");

        this.maxSize = maxSize;
    }


    public Object acquire()
    {
        synchronized(lock)
        {
            return (this.pool.isEmpty() ? null : this.pool.poll());
        }
    }


    public boolean push(final Object item)
    {
        synchronized(lock)
        {
            // Evicts from the head until there is room; e.g. maxSize 2 holding A,B: pushing C
            // drops A and leaves B,C.
            while(pool.size() >= maxSize)
            {
                Log.e(logTag, "Push buff full and auto update: " + item);
                Object obj = this.pool.poll();
                dispatcher.post(new EvictCallback(this, obj));
            }

            if(pool.size() < maxSize && pool.add(item))
            {
                dispatcher.post(new AddCallback(this, item));
                return true;
            }
            else
                Log.e(logTag, "Push buffer failed and rejected: " + item);
        }

        return false;
    }


    public boolean remove(final Object item)
    {
        synchronized(lock)
        {
            return this.pool.remove(item);
        }
    }
}
