/*
 * Forwards play-service events to the music fragment. Every event except onTrackChanged posts a
 * small task to the fragment's handler, while onTrackChanged calls refreshUi directly.
 */
package com.ws.up.ui.frags.scene;

import android.util.Log;

import com.ws.up.ui.service.MusicInfo;
import com.ws.up.ui.service.MusicPlayService;

class PlayServiceCallback extends MusicPlayService.PlayListener {
  final MusicFragment fragment;

  PlayServiceCallback(MusicFragment pFragment) {
    fragment = pFragment;
  }

  @Override
  public void onTrackEnded() {
    Log.i(MusicFragment.TAG, "Music service stoped");
    fragment.handler.post(new ResetPlayIconTask(this));
  }

  @Override
  public void onPlayModeChanged(int oldMode, int newMode) {
    Log.i(MusicFragment.TAG, "Music service playmode changed: " + oldMode + " -> " + newMode);
    fragment.handler.post(new PlayModeIconTask(this, newMode));
  }

  @Override
  public void onTrackChanged(MusicInfo pNewMusic) {
    Log.i(MusicFragment.TAG, "Music service start to new play: " + pNewMusic);
    fragment.refreshUi();
  }

  @Override
  public void onPause() {
    Log.i(MusicFragment.TAG, "Music service paused");
    // Paused shows the playing icon and resumed shows the paused icon, matching PlayStateUpdater,
    // which uses icon_music_paused only while playing.
    fragment.handler.post(new PlayIconTask(this));
  }

  @Override
  public void onResume() {
    Log.i(MusicFragment.TAG, "Music service resumed");
    fragment.handler.post(new PauseIconTask(this));
  }

  @Override
  public void onPlaylistChanged() {
    Log.i(MusicFragment.TAG, "Music service data changed!");
    fragment.handler.post(new DataChangedTask(this));
  }
}
