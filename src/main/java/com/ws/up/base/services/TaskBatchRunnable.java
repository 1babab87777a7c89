/*
 * Marks the config up to date, then posts each of eight tasks whose throttle is due.
 */
package com.ws.up.base.services;

class TaskBatchRunnable implements Runnable {

	final TaskManager manager;

	TaskBatchRunnable(TaskManager tm) {
		manager = tm;
	}

	@Override
	public void run() {
		if (manager.ensureDoNotDisturbEnabled()) {
			for (int i = 0; i < 8; i++) {
				manager.runTaskIfDue(i);
			}
		}
	}
}
