/*
 * Sets the play button to the paused icon; PlayServiceCallback posts this when playback resumes.
 */
package com.ws.up.ui.frags.scene;

import com.ws.up.R;

class PauseIconTask implements Runnable {
  final PlayServiceCallback owner;

  PauseIconTask(PlayServiceCallback pOwner) {
    owner = pOwner;
  }

  @Override
  public void run() {
    owner.fragment.playButton.setImageResource(R.drawable.icon_music_paused);
  }
}
