/*
 * Runnable built by AddCallback.postAdded; when the queue runs it, the listener's onAdded receives
 * the item stored in the callback.
 */
package com.ws.utils;

class AddTask implements Runnable
{
    final AddCallback                    callback;
    final BufferPool.BufferListener listener;


    AddTask(AddCallback callback, final BufferPool.BufferListener listener)
    {
        this.callback = callback;
        this.listener = listener;
    }


    @Override
    public void run()
    {
        this.listener.onAdded(this.callback.item);
    }
}
