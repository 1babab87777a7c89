/*
 * Connects the devices of CoreData's first group; the provider posts it two seconds after the
 * widget is enabled.
 */
package com.ws.up.ui.appwidget;

import com.ws.up.frame.CoreData;

class EnableRunnable implements Runnable {
	final XlightWidgetProvider provider;
	
	EnableRunnable(XlightWidgetProvider hostProvider) {
		provider = hostProvider;
	}
	
	@Override
	public void run() {
		CoreData.getFirstGroup().connectItems();
	}
}
