/*
 * Handles one widget button broadcast away from the broadcast thread. The intent's action picks a
 * step: power the first device group on or off, send it the next preset or the next hue, or toggle
 * or skip music. The pressed button then shows its dark icon in the provider's shared views, and
 * the play/pause icon is synced with the music service. Click intents are re-attached and the
 * views are pushed to every widget instance. A refresh posted one second later restores the normal
 * icons.
 */
package com.ws.up.ui.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.up.ui.service.MusicPlayService;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;

class ActionRunnable implements Runnable {
final 
	XlightWidgetProvider provider;
	final Context context;
	final Intent intent;
	
	ActionRunnable(XlightWidgetProvider hostProvider, Intent action, Context ctx) {
		provider = hostProvider;
		intent = action;
		context = ctx;
	}
	
	@Override
	public void run() {
		// Each branch uses the slot of its action in the provider's parallel arrays, so slot 1 is
		// off, slot 0 is on, and so on.
		if (intent.getAction().equals("com.ws.up.ui.appwidget_off")) {
			provider.setPower(false);
			provider.views.setImageViewResource(XlightWidgetProvider.buttonIds[1], XlightWidgetProvider.darkIcons[1]);
		} else if (intent.getAction().equals("com.ws.up.ui.appwidget_on")) {
			provider.setPower(true);
			provider.views.setImageViewResource(XlightWidgetProvider.buttonIds[0], XlightWidgetProvider.darkIcons[0]);
		} else if (intent.getAction().equals("com.ws.up.ui.appwidget_switch_cw")) {
			// Sends the current preset and then advances: cwIndex runs 0 to 5 over the six rows of
			// colorPoints and wraps from 5 back to 0.
			CoreData.getFirstGroup().sendItem(new StandardSlave.RGBCWContext(new Util.ColorPoint(
					XlightWidgetProvider.colorPoints[XlightWidgetProvider.cwIndex][0],
					XlightWidgetProvider.colorPoints[XlightWidgetProvider.cwIndex][1])));
			XlightWidgetProvider.cwIndex = (XlightWidgetProvider.cwIndex + 1) % XlightWidgetProvider.colorPoints.length;
			provider.views.setImageViewResource(XlightWidgetProvider.buttonIds[2], XlightWidgetProvider.darkIcons[2]);
		} else if (intent.getAction().equals("com.ws.up.ui.appwidget_switch_rgb")) {
			// Hue is hueIndex / hueSteps at full saturation and value, so index 7 of 14 sends 0.5.
			// The index then wraps from 13 to 0.
			CoreData.getFirstGroup().sendItem(new StandardSlave.RGBCWContext(new Util.UIColor(
					(double)XlightWidgetProvider.hueIndex * 1.0 / XlightWidgetProvider.hueSteps, 1.0, 1.0)));
			XlightWidgetProvider.hueIndex = (XlightWidgetProvider.hueIndex + 1) % XlightWidgetProvider.hueSteps;
			provider.views.setImageViewResource(XlightWidgetProvider.buttonIds[3], XlightWidgetProvider.darkIcons[3]);
		} else if (intent.getAction().equals("com.ws.up.ui.appwidget_music_play_pause")) {
			// Binding is asynchronous, so on the first press this returns null and the press only
			// starts the binding.
			MusicPlayService service = XlightWidgetProvider.getOrBindMusicService();
			if (service != null) {
				service.setPlaying(!service.isPlaying());
			}
		} else if (intent.getAction().equals("com.ws.up.ui.appwidget_music_next")) {
			MusicPlayService service = XlightWidgetProvider.getOrBindMusicService();
			if (service != null) {
				service.playNext();
			}
			provider.views.setImageViewResource(XlightWidgetProvider.buttonIds[5], XlightWidgetProvider.darkIcons[5]);
		}
		
		// Runs after every action, unknown ones included, so the play/pause icon follows the
		// playing state.
		if (XlightWidgetProvider.musicService != null) {
			provider.views.setImageViewResource(XlightWidgetProvider.buttonIds[4]
					, XlightWidgetProvider.musicService.isPlaying()
							? R.drawable.icon_music_playing
							: R.drawable.icon_music_paused_gray);
		}
		
		ComponentName componentName = new ComponentName(context, XlightWidgetProvider.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// No Context is stored in the views, so the intents are rebuilt here before the push.
		provider.setClickIntents(context);
		appWidgetManager.updateAppWidget(componentName, provider.views);
		
		// restore the normal icons a moment later
		TaskPool.getQueue().postDelayed(provider.refreshTask, 1000);
	}
}
