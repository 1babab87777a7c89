/*
 * Does nothing when run; TaskManager posts it from its throttled table.
 */
package com.ws.up.base.services;

final class NoOpTask3 implements Runnable {
	
	@Override
	public void run() {
	}
	
}
