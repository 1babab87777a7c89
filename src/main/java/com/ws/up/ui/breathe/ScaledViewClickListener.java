/*
 * Click listener carrying a scale fixed at creation; each click calls the host's onBulbView with
 * that scale and the clicked view, so one instance serves one scale.
 */
package com.ws.up.ui.breathe;

import android.view.View;

final class ScaledViewClickListener
	implements View.OnClickListener
{
	private ScaledViewClickListener( ColorFragment host, float scale ){
		this.host = host;
		this.scale = scale;
	}

	public static View.OnClickListener create( ColorFragment host, float scale ){
		return new ScaledViewClickListener( host, scale );
	}

	@Override
	public void onClick( View view ){
		host.onBulbView( scale, view );
	}

	private final ColorFragment host;
	private final float scale;
}
