/*
 * Runnable that hands its wrapped task to the owning TaskQueue's runTask when run, rather than
 * running it directly.
 */
package com.ws.utils;

class PoolTaskWrapper implements Runnable {

	PoolTaskWrapper (TaskQueue pool, Runnable task) {
		this.task = task;
		this.pool = pool;
	}

	@Override
	public void run () {
		pool.runTask (task);
	}
	
	final Runnable task;
	final TaskQueue pool;
}
