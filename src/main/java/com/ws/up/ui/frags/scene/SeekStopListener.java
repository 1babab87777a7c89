/*
 * Seeks only when the user releases the seek bar, scaling progress by duration / max; e.g.
 * progress 50 of 100 on a duration of 200000 seeks to 100000.
 */
package com.ws.up.ui.frags.scene;

import android.widget.SeekBar;

/** 拖动进度停止监听 */
class SeekStopListener implements SeekBar.OnSeekBarChangeListener{
  final MusicFragment fragment;

  SeekStopListener(MusicFragment pFragment) {
    fragment = pFragment;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    if (fragment.playService != null)
      fragment.playService.seekTo(seekBar.getProgress() * fragment.playService.getDuration() / seekBar.getMax());
  }
}
