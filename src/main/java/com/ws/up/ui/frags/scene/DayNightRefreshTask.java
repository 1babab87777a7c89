/*
 * Lets the countdown adapter rebuild the day-night list by calling refreshList.
 */
package com.ws.up.ui.frags.scene;

class DayNightRefreshTask implements Runnable {
	
	final DayNightFragment owner;
	
	DayNightRefreshTask(final DayNightFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.refreshList();
	}
}
