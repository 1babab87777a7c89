/*
 * Forwards slider moves to the breath adapter as the time progress of the node being edited.
 */
package com.ws.up.ui.frags.scene;

import android.widget.SeekBar;

/**
 * 滑动条监听器。
 */
class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {

  BrightnessSeekListener(BreathEditFragment f) {
    fragment = f;
  }

  final BreathEditFragment fragment;

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Only user drags are forwarded, so programmatic setProgress calls, such as those made when a
    // time label is clicked, don't write back.
    if (fromUser) {
      fragment.adapter.setTimeProgress(progress);
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {}

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {}
}
