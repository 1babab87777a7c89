/*
 * Negative-button handler of the share dialog: it closes the dialog, then reports onDismissed to
 * the parent's callback.
 */
package com.ws.up.ui.config;

import android.content.DialogInterface;

class CancelClickListener
	implements DialogInterface.OnClickListener
{
	CancelClickListener( ShareDialogRunnable parent ){
		this.parent  = parent;
	}

	@Override
	public void onClick( DialogInterface dialog, int which ){
		dialog.dismiss();
		// Callers may pass no callback.
		if( parent.callback != null )
			parent.callback.onDismissed();
	}

	final ShareDialogRunnable parent;
}
