/*
 * Forwards each click, with the clicked view, to the host ColorFragment's onDurationClick; the
 * listener keeps no other state.
 */
package com.ws.up.ui.breathe;

import android.view.View;

final class DurationClickListener
	implements View.OnClickListener
{
	private DurationClickListener( ColorFragment host ){
		this.host = host;
	}
	
	public static View.OnClickListener create( ColorFragment host ){
		return new DurationClickListener( host );
	}

	@Override
	public void onClick( View view ){
		host.onDurationClick( view );
	}

	private final ColorFragment host;
}
