/*
 * On click, plays the default animation on the clicked view and opens the fragment's add-timer
 * dialog.
 */
package com.ws.up.ui.frags.scene;

import android.view.View;

import com.ws.up.ui.config.UiHelper;

class ToggleClickListener implements View.OnClickListener {
  final TimerFragment fragment;

  ToggleClickListener(TimerFragment pFragment) {
    fragment = pFragment;
  }

  @Override
  public void onClick(View v) {
    UiHelper.ViewAnimator.playDefault(v).start();
    fragment.showAddTimerDialog();
  }
}
