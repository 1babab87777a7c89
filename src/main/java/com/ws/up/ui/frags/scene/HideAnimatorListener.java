/*
 * Makes the parameter board invisible once the fade-out ends, so the board stays laid out but
 * hidden.
 */
package com.ws.up.ui.frags.scene;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/** 执行渐隐的监听器。 */
class HideAnimatorListener extends AnimatorListenerAdapter {

  HideAnimatorListener(BreathEditFragment f) {
    fragment = f;
  }

  final BreathEditFragment fragment;

  @Override
  public void onAnimationEnd(Animator a) {
    fragment.paramAdjBoard.setVisibility(View.INVISIBLE);
  }
}
