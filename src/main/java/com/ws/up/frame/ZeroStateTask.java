/*
 * Task for status 0, which is also the initial status; its run method does nothing.
 */
package com.ws.up.frame;

/** 状态 0 的任务 */
class ZeroStateTask implements Runnable {
	final CoreData coreData;
	ZeroStateTask(CoreData core) {
		coreData = core;
	}
	
	@Override public void run() {
		
	}
}
