/*
 * Makes the parameter board visible as the fade-in starts, so the animation plays on a shown view.
 */
package com.ws.up.ui.frags.scene;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/** 执行渐显的监听器。 */
class ShowAnimatorListener extends AnimatorListenerAdapter {

  ShowAnimatorListener(BreathEditFragment f) {
    fragment = f;
  }

  final BreathEditFragment fragment;

  @Override
  public void onAnimationStart(Animator a) {
    fragment.paramAdjBoard.setVisibility(View.VISIBLE);
  }
}
