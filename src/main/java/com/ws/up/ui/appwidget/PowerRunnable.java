/*
 * Sends a single on or off command to CoreData's first group; setPower posts it so the send runs
 * on the task queue.
 */
package com.ws.up.ui.appwidget;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.StandardSlave;

class PowerRunnable implements Runnable {
	final XlightWidgetProvider provider;
	final boolean on;
	
	PowerRunnable(XlightWidgetProvider hostProvider, boolean powerOn) {
		provider = hostProvider;
		on = powerOn;
	}
	
	@Override
	public void run() {
		CoreData.getFirstGroup().sendItem(new StandardSlave.OnOffAct(on));
	}
}
