/*
 * Routes each click to the host ColorFragment's initLightSwitches with the clicked view; one
 * instance can serve several views.
 */
package com.ws.up.ui.breathe;

import android.view.View;

final class LightSwitchClickListener
	implements View.OnClickListener
{
	private LightSwitchClickListener( ColorFragment host ){
		this.host = host;
	}

	public static View.OnClickListener create( ColorFragment host ){
		return new LightSwitchClickListener( host );
	}

	@Override
	public void onClick( View view ){
		host.initLightSwitches( view );
	}

	private final ColorFragment host;
}
