/*
 * Runs one device scan pass. At most once per 300000 ms throttle period it disconnects connections
 * in states 1 and 2. It then starts a 6000 ms scan when auto scan is on, and posts the same
 * refresh task at 6500 ms and again at 9000 ms.
 */
package com.ws.up.base.services;

import android.util.Log;

import com.ws.sdk.SdkEntry;
import com.ws.up.frame.CoreData;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;

class DeviceScanTask implements Runnable {
	
	final TaskManager manager;
	
	DeviceScanTask(TaskManager tm) {
		manager = tm;
		scanTimer = new Util.Throttle(300000L);
	}
	
	Util.Throttle scanTimer;
	
	@Override
	public void run() {
		Log.i(TaskManager.tag, "Start to scan devices!");
		if (scanTimer.tryAcquire()) {
			Log.i(TaskManager.tag, "Start to clear failed or not inited connections!");
			CoreData.getInstance().connManager.disconnectByState(1);
			CoreData.getInstance().connManager.disconnectByState(2);
		}
		if (SdkEntry.getConfig().autoScan)
			manager.coreData.connManager.startScan(6000);
		// refresh all slaves twice after the scan
		DeviceRefreshTask task1 = new DeviceRefreshTask(this);
		TaskPool.getQueue().postDelayed(task1, 6500);
		TaskPool.getQueue().postDelayed(task1, 9000);
	}
	
}
