/*
 * Runnable that remembers a view and a ColorFragment and, when run, calls the host's
 * updateRgbBulbs with that view.
 */
package com.ws.up.ui.breathe;

import android.view.View;

final class ViewRunnable
	implements Runnable
{
	private ViewRunnable( ColorFragment host, View view ){
		this.host = host;
		this.view = view;
	}

	public static Runnable create( ColorFragment host, View view ){
		return new ViewRunnable( host, view );
	}

	@Override
	public void run(){
		host.updateRgbBulbs( view );
	}

	private final ColorFragment host;
	private final View view;
}
