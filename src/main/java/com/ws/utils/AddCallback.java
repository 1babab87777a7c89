/*
 * Dispatched callback for an item added to a BufferPool: dispatch casts the receiver to
 * BufferPool.BufferListener and posts an AddTask to TaskPool's fast queue, which later calls
 * onAdded.
 */
package com.ws.utils;

class AddCallback implements CallbackDispatcher.Callback
{
    final BufferPool pool;
    final Object     item;


    AddCallback(final BufferPool pool, final Object item)
    {
        this.pool = pool;
        this.item = item;
    }


    public void postAdded(final BufferPool.BufferListener listener)
    {
        TaskPool.getQueue().post(new AddTask(this, listener));
    }


    @Override
    public void dispatch(Object receiver)
    {
        this.postAdded((BufferPool.BufferListener) receiver);
    }
}
