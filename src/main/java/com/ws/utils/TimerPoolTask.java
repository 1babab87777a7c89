/*
 * TimerTask that, when the timer fires, passes its task to the TaskQueue pool. It runs the task
 * itself on the timer thread only when the pool does not take it. Any Throwable from either path
 * is logged and sent to CoreData.pushErrorReport, so one failing task does not escape into the
 * timer thread.
 */
package com.ws.utils;

import android.util.Log;

import com.ws.up.frame.CoreData;

import java.util.TimerTask;

class TimerPoolTask extends TimerTask {

	TimerPoolTask (TaskQueue pool, Runnable task) {
		super ();
		this.pool = pool;
		this.task = task;
	}
	
	@Override
	public void run () {
		
		try {
			// A false return from runTask means the pool did not accept the task, so it runs
			// inline and holds the timer thread until it returns.
			if (! pool.runTask (task)) {
				
				Log.w(TaskQueue.LOG_TAG, "Timer task excutor is full, task runs in timer thread(may cause timer blocked)...");
				task.run ();
			}
		} catch (Throwable th) {
			Log.e(TaskQueue.LOG_TAG, "Timer task run with exception("+ String.valueOf(th.getClass()) +"): "+ th.getLocalizedMessage());
			CoreData.pushErrorReport (th);
		}
	}
	
	final TaskQueue pool;
	final Runnable task;
}
