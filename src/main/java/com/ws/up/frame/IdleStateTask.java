/*
 * Task for status 3; entering the idle state runs no action.
 */
package com.ws.up.frame;

/** 状态 3 的任务 */
class IdleStateTask implements Runnable {
	final CoreData coreData;
	IdleStateTask(CoreData core) {
		coreData = core;
	}
	
	@Override public void run() {
	}
}
