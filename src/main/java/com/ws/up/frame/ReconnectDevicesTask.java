/*
 * Reconnects the items of the first group; status 2 runs it immediately and again two seconds
 * later.
 */
package com.ws.up.frame;

import android.util.Log;

class ReconnectDevicesTask implements Runnable {
	final ReconnectStartTask startTask;
	ReconnectDevicesTask(ReconnectStartTask s) {
		startTask = s;
	}
	
	@Override public void run() {
		Log.i(CoreData.LOG_TAG, "Start to reconnect devices...");
		CoreData.getFirstGroup().connectItems();
	}
}
