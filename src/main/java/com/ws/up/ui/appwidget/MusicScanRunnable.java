/*
 * Posted once the music service connects. It fills an empty playlist from the media store. Then,
 * if nothing is playing and the saved index fits the playlist, it resumes that track at the saved
 * position.
 */
package com.ws.up.ui.appwidget;

import com.ws.up.frame.CoreData;

class MusicScanRunnable implements Runnable {
	MusicScanRunnable(XlightWidgetProvider.MusicServiceConnection hostConnection) {
		this.connection = hostConnection;
	}
	
	final XlightWidgetProvider.MusicServiceConnection connection;
	@Override
	public void run() {
		// Scans only when the playlist is empty, so a reconnect keeps the existing list.
		if (XlightWidgetProvider.musicService.getPlaylistSize() == 0) {
			XlightWidgetProvider.musicService.scanMediaStore();
		}
		
		// resume the last played track if nothing is playing
		if (!XlightWidgetProvider.musicService.isPlaying() 
				&& CoreData.getInstance().uiConfig.lastMusicPlayIdx < XlightWidgetProvider.musicService.getPlaylistSize()) {
			XlightWidgetProvider.musicService.playAt(CoreData.getInstance().uiConfig.lastMusicPlayIdx);
			XlightWidgetProvider.musicService.seekTo((int)CoreData.getInstance().uiConfig.lastPlayDur);
		}
	}
}
