/*
 * Body of TaskPool's loop thread: gives the thread a Looper, publishes a Handler for it in
 * TaskPool.handler, sets ready and wakes waiters on loopThread, then runs the loop, re-entering it
 * after logging and reporting any throwable.
 */
package com.ws.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ws.up.frame.CoreData;

final class LoopTask implements Runnable
{
    @Override
    public void run()
    {
        Looper.prepare();

        // Must follow Looper.prepare, since a no-argument Handler binds to the current thread's
        // Looper.
        TaskPool.handler = new Handler();

        synchronized(TaskPool.loopThread)
        {
            TaskPool.ready = true;

            Log.i(TaskPool.logTag, "Thread init complete!");

            TaskPool.loopThread.notifyAll();
        }

        while(true)
        {
            try
            {
                Looper.loop();
            }
            catch (Throwable error)
            {
                Log.e(TaskPool.logTag, "SeqLoop execute failed with exception(" + error.getClass() + "): " + error.getLocalizedMessage());
                CoreData.pushErrorReport(error);
            }
        }
    }
}
