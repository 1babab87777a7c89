/*
 * While playing, sets the seek bar to position * max / duration, e.g. 30000 of 120000 with max 100
 * gives 25. It then reposts itself every 50 ms, so it runs until removed from the handler.
 */
package com.ws.up.ui.frags.scene;

class ProgressUpdater implements Runnable {
  final MusicFragment fragment;

  ProgressUpdater(MusicFragment pFragment) {
    fragment = pFragment;
  }

  @Override
  public void run() {
    if (fragment.playService != null && fragment.playService.isPlaying()) {
      fragment.seekBar.setProgress(fragment.playService.getPosition() *
          fragment.seekBar.getMax() / fragment.playService.getDuration());
    }
    fragment.handler.postDelayed(this, 50);
  }
}
