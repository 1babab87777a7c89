/*
 * Click listener that hands every click, with the clicked view, to the host ColorFragment's
 * onDialogClick.
 */
package com.ws.up.ui.breathe;

import android.view.View;

final class DialogClickListener
	implements View.OnClickListener
{
	private DialogClickListener( ColorFragment host ){
		this.host = host;
	}

	public static View.OnClickListener create( ColorFragment host ){
		return new DialogClickListener( host );
	}

	@Override
	public void onClick( View view ){
		host.onDialogClick( view );
	}

	private final ColorFragment host;
}
