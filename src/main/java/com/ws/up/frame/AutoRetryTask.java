/*
 * Runs when the core enters status 5. If background disconnect is enabled, it disconnects the
 * first group's devices now and again two seconds later, then stops the task manager.
 */
package com.ws.up.frame;

import com.ws.up.config.SysConfig;
import com.ws.utils.TaskPool;

/** 状态 5 的任务 */
class AutoRetryTask implements Runnable {
	final CoreData coreData;
	AutoRetryTask(CoreData core) {
		coreData = core;
	}
	
	@Override public void run() {
		// 只有在设置了后台断开连接时才断开组下设备，并在2秒后再断开一次
		if(SysConfig.enableDisconnectWhenBackground){
			CoreData.getFirstGroup().disconnectItems();
			TaskPool.getQueue().postDelayed(new GroupRetryTask(this) , 2000);
		}
		coreData.taskManager.stop();/*任务停止*/
	}
}
