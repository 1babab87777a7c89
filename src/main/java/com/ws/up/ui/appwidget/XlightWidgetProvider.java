/*
 * A home-screen widget whose six buttons broadcast custom actions back to this receiver. onReceive
 * rebuilds the shared RemoteViews and lets the base class dispatch the update, enable and disable
 * callbacks. It queues every other action to an ActionRunnable, and the Runnable classes do the
 * device and music work on TaskPool's queue. Power and color commands go to CoreData's first
 * group. Music commands go to a MusicPlayService reached through a static connection and field.
 * onEnabled and onDisabled connect or disconnect the group and switch SysConfig's
 * background-disconnect flag.
 */
package com.ws.up.ui.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.ws.up.R;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.up.ui.config.UIConfig;
import com.ws.up.ui.service.MusicPlayService;
import com.ws.utils.Logger;
import com.ws.utils.TaskPool;

public class XlightWidgetProvider extends AppWidgetProvider {
	private static final String TAG = XlightWidgetProvider.class.getSimpleName();

	/**
	 * actionNames, buttonIds, normalIcons and darkIcons are parallel: index i is the same button
	 * in each. Index 4 is play/pause, whose icon is set from the playing state instead.
	 */
	final static String actionNames[] = {
		"com.ws.up.ui.appwidget_on"
		, "com.ws.up.ui.appwidget_off"
		, "com.ws.up.ui.appwidget_switch_cw"
		, "com.ws.up.ui.appwidget_switch_rgb"
		, "com.ws.up.ui.appwidget_music_play_pause"
		, "com.ws.up.ui.appwidget_music_next"
	};
	
	static int buttonIds[] = {
		R.id.iv_on
		, R.id.iv_off
		, R.id.iv_cw
		, R.id.iv_rgb
		, R.id.iv_play_pause
		, R.id.iv_next
	};
	
	static int normalIcons[] = {
		R.drawable.icon_bulb_ctr_red
		, R.drawable.icon_bulb_ctr_gray
		, R.drawable.icon_brightness
		, R.drawable.icon_more_color
		, R.drawable.icon_music_playing
		, R.drawable.icon_music_next_gray
	};
	
	static int darkIcons[] = {
		R.drawable.icon_bulb_ctr_red_dark
		, R.drawable.icon_bulb_ctr_gray_dark
		, R.drawable.icon_brightness_blue
		, R.drawable.icon_more_color_blue
		, R.drawable.icon_music_playing
		, R.drawable.icon_music_next
	};
	
	/**
	 * Six presets that ActionRunnable sends in turn, indexed by cwIndex.
	 */
	final static double colorPoints[][] = {
		{0.0, 1.0}
		, {0.5, 1.0}
		, {1.0, 1.0}
		, {0.0, 0.3}
		, {0.5, 0.3}
		, {1.0, 0.3}
	};
	/**
	 * Cycle positions are static, so they carry over from one broadcast to the next.
	 */
	static int cwIndex = 0;
	
	static int hueIndex = 0;
	/**
	 * Number of evenly spaced hues before hueIndex wraps; each press moves the hue by 1/14.
	 */
	static int hueSteps = 14;
	
	/**
	 * A single RemoteViews that every handler mutates and pushes to all widget instances. Made for
	 * each broadcast from its context: the provider may be built before the application is set up.
	 */
	RemoteViews views;

	/**
	 * Bound to this provider instance, so it refreshes the views object that this instance built.
	 */
	Runnable refreshTask = new RefreshRunnable(this);
	
	/**
	 * One static instance serves every bind. It stores the bound service in the static
	 * musicService field, which getOrBindMusicService reads.
	 */
	static class MusicServiceConnection
	implements ServiceConnection {
		private MusicServiceConnection() {}
		
		private void searchMusic() {
			// Music is searched only while external storage is mounted; otherwise the playlist is
			// left as it is.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Log.d(TAG, "Extenal storage mounted and start to search music!");
				TaskPool.getQueue().post(new MusicScanRunnable(this));
			}
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "Music service connected, start to process list and so on...");
			// The cast assumes that the service runs in this process and returns a
			// MusicPlayService.LocalBinder.
			musicService = ((MusicPlayService.LocalBinder)service).getService();
			searchMusic();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "Music service disconnected...");
			musicService = null;
		}
	}
	
	static MusicPlayService musicService;
	private static MusicServiceConnection musicConnection = new MusicServiceConnection();
	
	/**
	 * The device command is queued rather than sent on the broadcast thread.
	 */
	final void setPower(boolean powerOn) {
		Log.d(TAG, "conned count:" + CoreData.countConnectedDevices());
		
		TaskPool.getQueue().post(new PowerRunnable(this, powerOn));
	}
	
	/**
	 * When nothing is bound, this starts the service and binds it, so the service outlives the
	 * binding. It returns musicService as it stands, which stays null until onServiceConnected
	 * runs.
	 */
	static MusicPlayService getOrBindMusicService() {
		if (musicService == null) {
			Log.d(TAG, "music intent: " + UIConfig.musicServiceAction);
			
			Intent intent = new Intent(CoreData.application, MusicPlayService.class);
			CoreData.application.startService(intent);
			
			CoreData.application.bindService(intent, musicConnection, Context.BIND_AUTO_CREATE);
		}
		return musicService;
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.d(TAG, "onDeleted");
	}

	@Override
	public void onDisabled(Context context) {
		Log.d(TAG, "onDisabled");
		// The group is disconnected at once and again after 2 seconds through DisableRunnable.
		SysConfig.enableDisconnectWhenBackground = true;
		CoreData.getFirstGroup().disconnectItems();
		
		TaskPool.getQueue().postDelayed(new DisableRunnable(this), 2000);
	}

	@Override
	public void onEnabled(Context context) {
		Log.d(TAG, "onEnabled");
		// The group is connected at once and again after 2 seconds through EnableRunnable.
		SysConfig.enableDisconnectWhenBackground = false;
		CoreData.getFirstGroup().connectItems();
		
		TaskPool.getQueue().postDelayed(new EnableRunnable(this), 2000);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.log(TAG, "onReceive , action:" + intent.getAction());
		// The views are built before super.onReceive, because onUpdate is dispatched from there
		// and uses views.
		views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
		super.onReceive(context, intent);
		// Every other action goes to ActionRunnable, including enable, disable and delete
		// broadcasts. ActionRunnable ignores actions it does not know, but still pushes the views
		// and schedules the refresh.
		if (!intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			TaskPool.getQueue().post(new ActionRunnable(this, intent, context));
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Logger.log(TAG, "onUpdate , ids count:" + appWidgetIds.length);
		
		// Without a bound service, the play/pause slot keeps whatever icon the layout gives it.
		if (musicService != null) {
			views.setImageViewResource(buttonIds[4]
					, musicService.isPlaying()
							? R.drawable.icon_music_playing
							: R.drawable.icon_music_paused_gray);
		}
		
		setClickIntents(context);
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	/**
	 * Every push replaces the views the host keeps, so each push carries the button intents.
	 */
	final void setClickIntents(Context context) {
		for (int j = 0; j < actionNames.length; j++) {
			Intent intent = new Intent(context, XlightWidgetProvider.class);
			intent.setAction(actionNames[j]);
			// Request code and flags are both 0; the PendingIntents stay distinct because each
			// intent carries a different action.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			views.setOnClickPendingIntent(buttonIds[j], pendingIntent);
		}
	}
}
