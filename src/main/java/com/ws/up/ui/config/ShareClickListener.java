/*
 * Positive-button handler: it closes the dialog, starts a share with the parent's message as title
 * and shareText as text, then reports onResult(true).
 */
package com.ws.up.ui.config;

import android.content.DialogInterface;

class ShareClickListener
	implements DialogInterface.OnClickListener
{
	ShareClickListener( ShareDialogRunnable parent ){
		this.parent  = parent;
	}

	@Override
	public void onClick( DialogInterface dialog, int which ){
		dialog.dismiss();
		ShareUtil.share( parent.message, parent.shareText );
		// The share still starts when no callback was given.
		if( parent.callback != null )
			parent.callback.onResult( true );
	}

	final ShareDialogRunnable parent;
}
