/*
 * Task for status 6 that saves the database manager's data to storage.
 */
package com.ws.up.frame;

/** 状态 6 的任务 */
class StorageCloseTask implements Runnable {
	final CoreData coreData;
	StorageCloseTask(CoreData core) {
		coreData = core;
	}
	
	@Override public void run() {
		coreData.dbManager.save();
	}
}
