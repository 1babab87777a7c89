/*
 * Runs a TransQueue's current task: attaches the queue so finish can report back, then executes
 * it; if execute throws, finish(false) puts it back while attempts remain and moves the queue on.
 */
package com.ws.utils;

import android.util.Log;

class QueueRunner implements Runnable
{
    final TransQueues.TransQueue queue;


    QueueRunner(final TransQueues.TransQueue queue)
    {
        this.queue = queue;
    }


    @Override
    public void run()
    {
        this.queue.current.attach(this.queue);
        try 
        {
            this.queue.current.execute();
        } 
        catch (Throwable e)
        {
            Log.e(TransQueues.TransQueue.logTag, "TransQueue run trans occur exception: " + e);
            e.printStackTrace();
            this.queue.current.finish(false);
        }    
    }
}
