/*
 * Asks the connection manager to check every connection state.
 */
package com.ws.up.base.services;

import com.ws.up.frame.CoreData;

final class ConnectionCheckTask implements Runnable {
	
	@Override
	public void run() {
		CoreData.getInstance().connManager.checkAllStates();
	}
	
}
