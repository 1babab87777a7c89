/*
 * Click listener that forwards each click to the host ColorFragment's bindV2Timers with the
 * clicked view; it holds only the host.
 */
package com.ws.up.ui.breathe;

import android.view.View;

final class ViewClickBinder
	implements View.OnClickListener
{
	private ViewClickBinder( ColorFragment host ){
		this.host = host;
	}

	public static View.OnClickListener create( ColorFragment host ){
		return new ViewClickBinder( host );
	}

	@Override
	public void onClick( View view ){
		host.bindV2Timers( view );
	}

	private final ColorFragment host;
}
