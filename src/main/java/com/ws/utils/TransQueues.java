/*
 * Runs TransTasks one at a time per TransQueue. enqueue appends and calls runNext, which makes the
 * head current and posts a QueueRunner to TaskPool's fast queue; the task reports through finish,
 * and onTaskFinished clears current, may put the task back at the front and calls runNext again.
 * The tasks list is the lock for both current and the list.
 */
package com.ws.utils;

import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public class TransQueues
{
    public static class TransQueue
    {
        static final String logTag = TransQueue.class.getSimpleName();
        

        private LinkedList<TransTask> tasks = new LinkedList<TransTask>();
        TransTask current = null;

        private long lastFinished = 0;


        void runNext()
        {
            synchronized(this.tasks)
            {
                // A current task holds back the rest until its finish arrives.
                if(current != null)
                    return;
                
                if(this.tasks.size() <= 0)
                    return;

                this.current = this.tasks.removeFirst();
            }
            // end synchronized
            
            
            // transfer next task
            if(this.current != null)
            {
                final long now = System.currentTimeMillis();

                // compute continue duration after last one
                long delay = lastFinished + 30 - now;
                if(delay < 0)
                    delay = 0;

                TaskPool.getQueue().postDelayed(new QueueRunner(this), delay);
            }
        }


        void onTaskFinished(final TransTask task, boolean drop)
        {
            if(task != null && task == this.current)
            {
                this.lastFinished = System.currentTimeMillis();

                synchronized(this.tasks)
                {
                    this.current = null;
                    
                    // drop true never re-queues; otherwise attempts counts up first, so
                    // maxAttempts 1 gives one run and 3 gives up to three.
                    if(!drop && ((task.attempts.incrementAndGet()) < task.maxAttempts.get()))
                        this.tasks.addFirst(task);
                }
                // end synchronized
            }
            else
                Log.e(logTag, "TransQueue complete a task not same to processing, queue must be run into error!");
            
            this.runNext();
        }


        public boolean enqueue(final TransTask task)
        {
            boolean ret = false;

            try
            {
                synchronized(this.tasks)
                {
                    if(task == null)
                        return false;
                    
                    this.tasks.addLast(task);
                    
                    ret = true;
                }
            }
            finally
            {
                // In finally, so even a null task still nudges the queue.
                runNext();
            }
            
            return ret;
        }
    }
    
	/**
	 * execute must end in finish, since only onTaskFinished clears current and lets later tasks
	 * run.
	 */
	public static abstract class TransTask
	{
        AtomicInteger attempts = new AtomicInteger(0);
        AtomicInteger maxAttempts = new AtomicInteger(1);

		private TransQueue queue = null;


        public abstract void execute();
        
		void attach(TransQueue queue)
		{
			this.queue = queue;
		}


		public final void finish(final boolean drop)
		{
			if(this.queue != null)
				this.queue.onTaskFinished(this, drop);
		}
	}
}
