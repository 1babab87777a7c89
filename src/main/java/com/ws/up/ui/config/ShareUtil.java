package com.ws.up.ui.config;

import android.content.Intent;
import android.util.Log;

import com.ws.up.frame.CoreData;

/**
 * Shows the share dialog and reports the user's choice.
 */
public class ShareUtil
{
	/**
	 * Hands the text (the title when there is none) to the apps that take shared text.
	 */
	public static void share( String title, String shareText )
	{
		Intent send = new Intent( Intent.ACTION_SEND ).setType( "text/plain" )
			.putExtra( Intent.EXTRA_TEXT, shareText != null ? shareText : title );
		CoreData.activity.startActivity( Intent.createChooser( send, title ) );
	}

	public static void shareWithCallback( String title, String shareText, final ShareCallback callback )
	{
		Log.i( "SocialUtil", "Current app language is: " + UIConfig.getLanguageIndex() );
		// With no title or no activity, no dialog is shown and any callback gets onDismissed at
		// once.
		if( title == null || title.isEmpty() || CoreData.activity == null )
		{
			if( callback != null )
				callback.onDismissed();
			return ;
		}
		CoreData.activity.runOnUiThread( new ShareDialogRunnable( title, callback, shareText ) );
	}

	/**
	 * Both methods do nothing by default, so subclasses override only what they need.
	 */
	public static class ShareCallback
	{
		public void onResult( boolean shared )
		{
		}

		public void onDismissed()
		{
		}
	}

}
