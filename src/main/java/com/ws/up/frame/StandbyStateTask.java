/*
 * Task for status 4; entering standby performs no action.
 */
package com.ws.up.frame;

/** 状态 4 的任务 */
class StandbyStateTask implements Runnable {
	final CoreData coreData;
	StandbyStateTask(CoreData core) {
		coreData = core;
	}
	
	@Override public void run() {
		
	}
}
