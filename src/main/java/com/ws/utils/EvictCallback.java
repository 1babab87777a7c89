/*
 * Eviction counterpart of AddCallback: dispatch casts the receiver to BufferPool.BufferListener
 * and posts an EvictTask to TaskPool's fast queue, which later calls onEvicted with the pushed-out
 * item.
 */
package com.ws.utils;

class EvictCallback implements CallbackDispatcher.Callback
{
    final BufferPool pool;
    final Object     item;


    EvictCallback(final BufferPool pool, final Object item)
    {
        this.pool = pool;
        this.item = item;
    }


    public void postEvicted(final BufferPool.BufferListener listener)
    {
        TaskPool.getQueue().post(new EvictTask(this, listener));
    }


    @Override
    public void dispatch(Object receiver)
    {
        this.postEvicted((BufferPool.BufferListener) receiver);
    }
}
