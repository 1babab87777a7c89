/*
 * Runnable built by EvictCallback.postEvicted; when the queue runs it, the listener's onEvicted
 * receives the item the pool pushed out.
 */
package com.ws.utils;

class EvictTask implements Runnable
{
    final EvictCallback        callback;
    final BufferPool.BufferListener listener;


    EvictTask(EvictCallback callback, final BufferPool.BufferListener listener)
    {
        this.callback = callback;
        this.listener = listener;
    }


    @Override
    public void run()
    {
        this.listener.onEvicted(this.callback.item);
    }
}
