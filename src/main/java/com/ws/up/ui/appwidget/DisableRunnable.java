/*
 * Disconnects the devices of CoreData's first group; the provider posts it two seconds after the
 * widget is disabled.
 */
package com.ws.up.ui.appwidget;

import com.ws.up.frame.CoreData;

class DisableRunnable implements Runnable {
	final XlightWidgetProvider provider;
	
	DisableRunnable(XlightWidgetProvider hostProvider) {
		provider = hostProvider;
	}
	
	@Override
	public void run() {
		CoreData.getFirstGroup().disconnectItems();
	}
}
