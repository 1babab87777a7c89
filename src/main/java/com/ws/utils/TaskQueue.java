package com.ws.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A task queue, as TaskPool hands it out. A delayed or repeating task waits on one timer thread for its
 * time and is then handed to runTask: priority 0 runs tasks side by side on a worker pool, any other
 * priority runs them one after the other, in order, on the sequence thread. A task scheduled with a
 * period repeats until it is removed.
 */
public class TaskQueue
{
    static final String LOG_TAG = TaskQueue.class.getSimpleName();

    static final Object lock = new Object();
    static boolean initialized = false;
    static SequenceQueue sequenceQueue;
    /** The worker tasks handed to the pool that have not yet returned. */
    static final Collection randLoopTasks = new ConcurrentLinkedQueue();

    /** Tasks may block on a device's reply, so a task never waits behind busy workers: a new worker
     * starts, up to 64, and past that runTask reports the pool full. */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 64, 30, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(), new TaskPoolThreadFactory());
    private static final Timer timer = new Timer(LOG_TAG + " timer", true);

    static
    {
        Thread sequenceThread = new Thread(new SequenceLoop(), LOG_TAG + " sequence");
        sequenceThread.setDaemon(true);
        sequenceThread.start();
    }

    private final int priority;
    /** The timer tasks of each scheduled task that may still run, for remove. */
    private final Map<Runnable, List<TimerTask>> scheduled = new HashMap<Runnable, List<TimerTask>>();


    public TaskQueue(int priority)
    {
        this.priority = priority;
    }

    /**
     * Tasks run one at a time, in the order they were added, by SequenceLoop.
     */
    static class SequenceQueue
    {
        private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

        void add(Runnable task)
        {
            queue.add(task);
        }

        /**
         * Waits for the next task and runs it.
         */
        void runNext() throws InterruptedException
        {
            queue.take().run();
        }
    }

    /**
     * Hands the task to this queue's worker. False when the worker pool is full and takes no more.
     */
    @SuppressWarnings("unchecked")
    boolean runTask(Runnable task)
    {
        if(priority != 0)
        {
            synchronized(lock)
            {
                while(!initialized)
                {
                    try
                    {
                        lock.wait();
                    }
                    catch(InterruptedException e)
                    {
                        return false;
                    }
                }
            }
            sequenceQueue.add(task);
            return true;
        }

        RandLoopTask worker = new RandLoopTask(this, task);
        randLoopTasks.add(worker);
        try
        {
            executor.execute(worker);
            return true;
        }
        catch(RejectedExecutionException e)
        {
            randLoopTasks.remove(worker);
            return false;
        }
    }

    /**
     * Runs the task soon: hands it to the worker at once, so tasks posted one after the other reach the
     * sequence thread in that order. When the worker pool is full, the timer hands it on.
     */
    public boolean post(Runnable task)
    {
        return runTask(task) || postDelayed(task, 0);
    }

    /**
     * Runs the task once, after delayMs.
     */
    public boolean postDelayed(final Runnable task, long delayMs)
    {
        TimerTask timerTask = new TimerPoolTask(this, task)
        {
            @Override
            public void run()
            {
                forget(task, this);
                super.run();
            }
        };
        return enqueue(task, timerTask, delayMs, 0);
    }

    /**
     * Runs the task every periodMs, the first time after delayMs, until it is removed.
     */
    public boolean schedule(Runnable task, long periodMs, long delayMs)
    {
        return enqueue(task, new TimerPoolTask(this, task), delayMs, periodMs);
    }

    /**
     * Drops every pending run of the task, one-shot or repeating. A run already handed to a worker
     * still completes.
     */
    public void remove(Runnable task)
    {
        List<TimerTask> list;
        synchronized(scheduled)
        {
            list = scheduled.remove(task);
        }
        if(list != null)
            for(TimerTask timerTask : list)
                timerTask.cancel();
    }

    private boolean enqueue(Runnable task, TimerTask timerTask, long delayMs, long periodMs)
    {
        synchronized(scheduled)
        {
            List<TimerTask> list = scheduled.get(task);
            if(list == null)
                scheduled.put(task, list = new ArrayList<TimerTask>(1));
            list.add(timerTask);
        }
        try
        {
            if(periodMs > 0)
                timer.schedule(timerTask, delayMs, periodMs);
            else
                timer.schedule(timerTask, delayMs);
            return true;
        }
        catch(IllegalStateException e)
        {
            Log.e(LOG_TAG, "Task not scheduled: " + e);
            forget(task, timerTask);
            return false;
        }
    }

    private void forget(Runnable task, TimerTask timerTask)
    {
        synchronized(scheduled)
        {
            List<TimerTask> list = scheduled.get(task);
            if(list != null && list.remove(timerTask) && list.isEmpty())
                scheduled.remove(task);
        }
    }
}
