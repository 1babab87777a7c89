/*
 * Static home of the fast and slow TaskQueues and of the loop thread: loading the class starts
 * loopThread running LoopTask, which fills in handler and sets ready. getQueue returns the fast
 * queue, which the pool callbacks and TransQueues post to.
 */
package com.ws.utils;

import android.os.AsyncTask;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ThreadPoolExecutor;

//开放给外界的接口类
public class TaskPool
{
	static final String logTag = TaskPool.class.getSimpleName();


    private int priority = 0;


    private static final TaskQueue fastQueue = new TaskQueue(0);
    private static final TaskQueue slowQueue = new TaskQueue(1);

    private static final Runnable loopTask = new LoopTask();
    static boolean ready = false;
	/**
	 * Also the monitor LoopTask notifies on once ready is true.
	 */
	static Thread loopThread = new Thread(loopTask, "TaskPool's seqLook task.");
	static Handler handler = null;
	private static ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    private static int counter = 0;

    static
    {
        // Runs after loopTask and loopThread are assigned, because static initializers run in
        // source order.
        loopThread.start();
    }


    private static final Map tasks = new HashMap();
    private static final Timer timer = new Timer(true);
    private static int pending = 0;


    public static TaskQueue getFastQueue()
    {
        return fastQueue;
    }

    public static TaskQueue getSlowQueue()
    {
        return slowQueue;
    }

    public static TaskQueue getQueue()
    {
        return fastQueue;
    }


    public TaskPool()
    {
    }


    public TaskPool(int priority)
    {
        this.priority = priority;
    }
}
