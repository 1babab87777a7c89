/*
 * Logs the ignored update when auto update is on, then posts error reports through CoreData.
 */
package com.ws.up.base.services;

import com.ws.sdk.SdkEntry;
import com.ws.up.frame.CoreData;

final class AppUpdateTask implements Runnable {
	
	@Override
	public void run() {
		if (SdkEntry.getConfig().autoUpdate) {
			TaskManager.updater.ignoreUpdate();
		}
		CoreData.postErrorReports();
	}
	
}
