/*
 * Frees a player that playSound created once its playback completes, resetting it before the
 * release.
 */
package com.ws.up.ui.config;

import android.media.MediaPlayer;

final class PlayerReleaser implements MediaPlayer.OnCompletionListener {
	
	final MediaPlayer player;
	
	PlayerReleaser(final MediaPlayer player) {
		this.player = player;
	}
	
	public void onCompletion(MediaPlayer mp) {
		player.reset();
		player.release();
	}
}
