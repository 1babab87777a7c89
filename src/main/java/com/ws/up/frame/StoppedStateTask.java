/*
 * Task for status 7; entering the stopped state performs no action.
 */
package com.ws.up.frame;

/** 状态 7 的任务 */
class StoppedStateTask implements Runnable {
	final CoreData coreData;
	StoppedStateTask(CoreData core) {
		coreData = core;
	}
	
	@Override public void run() {
		
	}
}
