/*
 * Runs for status 2. It starts the task manager, then, once the status 1 task has marked the SDK
 * config initialized, reconnects the first group's devices now and again after two seconds.
 */
package com.ws.up.frame;

import com.ws.sdk.SdkEntry;
import com.ws.utils.TaskPool;

/** 状态 2 的任务 */
class ReconnectStartTask implements Runnable {
	final CoreData coreData;
	ReconnectStartTask(CoreData core) {
		this.coreData = core;
	}
	
	@Override public void run() {
		coreData.taskManager.start();
		/* 在系统初始化之后才进行重连 */
		if(SdkEntry.getConfig().initialized) {
			/* 立即重连已经绑定好的设备，2秒后再重连一次 */
			ReconnectDevicesTask reconnect = new ReconnectDevicesTask(this);
			reconnect.run();
			TaskPool.getQueue().postDelayed(reconnect, 1000 * 2);
		}
	}
}
