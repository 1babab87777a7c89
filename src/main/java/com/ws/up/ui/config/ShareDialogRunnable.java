/*
 * Builds and shows the share dialog on CoreData.activity; ShareUtil posts it to the UI thread, and
 * both button listeners read callback, message and shareText from it.
 */
package com.ws.up.ui.config;

import android.app.AlertDialog;

import com.ws.sdk.SdkEntry;
import com.ws.up.frame.CoreData;
import com.ws.up.R;

final class ShareDialogRunnable
	implements Runnable
{
	ShareDialogRunnable( String message, ShareUtil.ShareCallback callback, String shareText ){
		this.message     = message;
		this.callback    = callback;
		this.shareText   = shareText;
	}

	@Override
	public void run(){
		// Because the dialog is not cancelable, it closes only through a button, so the callback
		// always hears an outcome.
		AlertDialog.Builder builder = new AlertDialog.Builder( CoreData.activity )
			.setTitle( R.string.share_to_friends )
			.setMessage( message )
			.setNegativeButton( SdkEntry.getConfig().shareEnabled ? R.string.cancel : R.string.confirm,
							   new CancelClickListener( this ) )
			.setCancelable( false );
		// With sharing disabled, only the button labelled confirm exists, and pressing it reports
		// onDismissed.
		if( SdkEntry.getConfig().shareEnabled )
			builder.setPositiveButton( R.string.share, new ShareClickListener( this ) );
		builder.create().show();
	}

	final ShareUtil.ShareCallback callback;
	final String message;
	final String shareText;
}
