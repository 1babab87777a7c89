/*
 * Plays UiHelper's default animation on the host row's expand icon once the rotation animation of
 * an expand has finished.
 */
package com.ws.up.ui.frags;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.ws.up.ui.config.UiHelper;

class ExpandAnimationEndListener extends AnimatorListenerAdapter {
  final RowButtonListener host;

  ExpandAnimationEndListener(RowButtonListener host) {
    this.host = host;
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    UiHelper.ViewAnimator.playDefault(host.expandIcon).start();
  }
}
