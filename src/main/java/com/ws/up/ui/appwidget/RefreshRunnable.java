/*
 * Undoes the dark "pressed" icons that ActionRunnable sets, and pushes the provider's shared views
 * to every widget instance. ActionRunnable posts it one second after a press.
 */
package com.ws.up.ui.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import com.ws.up.R;
import com.ws.up.frame.CoreData;

class RefreshRunnable implements Runnable {
	final XlightWidgetProvider provider;
	
	RefreshRunnable(XlightWidgetProvider hostProvider) {
		provider = hostProvider;
	}
	
	@Override
	public void run() {
		// All six slots are reset, and then slot 4 is corrected to match the music state.
		for (int i = 0; i < XlightWidgetProvider.actionNames.length; i++) {
			provider.views.setImageViewResource(XlightWidgetProvider.buttonIds[i], XlightWidgetProvider.normalIcons[i]);
		}
		
		if (XlightWidgetProvider.musicService != null) {
			provider.views.setImageViewResource(XlightWidgetProvider.buttonIds[4]
					, XlightWidgetProvider.musicService.isPlaying()
							? R.drawable.icon_music_playing
							: R.drawable.icon_music_paused_gray);
		}
		
		// Uses the application context because this runnable keeps no Context of its own.
		ComponentName ComponentName = new ComponentName(CoreData.application, XlightWidgetProvider.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(CoreData.application);
		provider.setClickIntents(CoreData.application);
		appWidgetManager.updateAppWidget(ComponentName, provider.views);
	}
}
