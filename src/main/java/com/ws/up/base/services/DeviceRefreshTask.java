/*
 * Connects the first group's items; DeviceScanTask posts it twice after each scan.
 */
package com.ws.up.base.services;

import com.ws.up.frame.CoreData;

class DeviceRefreshTask implements Runnable {
	
	final DeviceScanTask scanTask;
	
	DeviceRefreshTask(DeviceScanTask task) {
		scanTask = task;
	}
	
	@Override
	public void run() {
		CoreData.getFirstGroup().connectItems();
	}
	
}
