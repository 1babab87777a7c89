/*
 * Does nothing when run; TaskManager posts it from its throttled table.
 */
package com.ws.up.base.services;

final class NoOpTask4 implements Runnable {
	
	@Override
	public void run() {
	}
	
}
