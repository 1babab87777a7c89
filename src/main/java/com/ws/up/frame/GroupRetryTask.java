/*
 * Delayed second pass for status 5 that disconnects the first group's devices again.
 */
package com.ws.up.frame;

class GroupRetryTask implements Runnable {
	final AutoRetryTask autoRetryTask;
	GroupRetryTask(AutoRetryTask s) {
		autoRetryTask = s;
	}
	
	@Override public void run() {
		CoreData.getFirstGroup().disconnectItems();
	}
}
