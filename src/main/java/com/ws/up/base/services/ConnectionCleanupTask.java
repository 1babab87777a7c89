/*
 * Delegates to TaskManager.cleanupConnections, disconnecting LE channels outside the first group.
 */
package com.ws.up.base.services;

final class ConnectionCleanupTask implements Runnable {
	
	@Override
	public void run() {
		TaskManager.cleanupConnections();
	}
	
}
