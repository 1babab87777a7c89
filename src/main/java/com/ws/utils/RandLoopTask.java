/*
 * Runs a task once on behalf of TaskQueue and removes itself from TaskQueue.randLoopTasks after
 * the task returns normally. If the task throws, the Throwable is caught, logged and passed to
 * CoreData.pushErrorReport instead.
 */
package com.ws.utils;

import android.util.Log;

import com.ws.up.frame.CoreData;

class RandLoopTask implements Runnable {

	RandLoopTask (TaskQueue pool, Runnable task) {
		this.task = task;
		this.pool = pool;
	}
	
	@Override
	public void run () {
		
		try {
			task.run ();
			TaskQueue.randLoopTasks.remove (this);
		} catch (Throwable th) {
    		Log.e(TaskQueue.LOG_TAG, "RandLoop execute failed with exception("+ String.valueOf(th.getClass()) +"): "+ th.getLocalizedMessage());
    		CoreData.pushErrorReport (th);
		}
	}
	
	final Runnable task;
	final TaskQueue pool;
}
