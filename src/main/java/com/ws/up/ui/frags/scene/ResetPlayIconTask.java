/*
 * Puts the playing icon back on the play button; PlayServiceCallback posts this when a track ends.
 */
package com.ws.up.ui.frags.scene;

import com.ws.up.R;

class ResetPlayIconTask implements Runnable {
  final PlayServiceCallback owner;

  ResetPlayIconTask(PlayServiceCallback pOwner) {
    owner = pOwner;
  }

  @Override
  public void run() {
    owner.fragment.playButton.setImageResource(R.drawable.icon_music_playing);
  }
}
