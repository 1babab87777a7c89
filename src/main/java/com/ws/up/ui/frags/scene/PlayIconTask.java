/*
 * Sets the play button to the playing icon; PlayServiceCallback posts this when playback pauses.
 */
package com.ws.up.ui.frags.scene;

import com.ws.up.R;

class PlayIconTask implements Runnable {
  final PlayServiceCallback owner;

  PlayIconTask(PlayServiceCallback pOwner) {
    owner = pOwner;
  }

  @Override
  public void run() {
    owner.fragment.playButton.setImageResource(R.drawable.icon_music_playing);
  }
}
