/*
 * Finishes the add-button fade started by PagerAnimListener. It detaches the animator from the
 * button, and when page 1 was selected it plays the button's default animation and scrolls the
 * song list to the service's current index.
 */
package com.ws.up.ui.frags.scene;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;

import com.ws.up.ui.config.UiHelper;

/** 动画结束后的处理 */
class PageFadeEndListener extends AnimatorListenerAdapter {
  final PagerAnimListener outer;
  final ObjectAnimator animator;
  final int page;

  PageFadeEndListener(PagerAnimListener pOuter, ObjectAnimator pAnimator, int pPage) {
    outer = pOuter;
    animator = pAnimator;
    page = pPage;
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    // Drops the animator's reference to the button once the fade is over.
    animator.setTarget(null);
    if (page == 1) {
      UiHelper.ViewAnimator.playDefault(outer.fragment.addManualButton).start();
      if (outer.fragment.songListView.getCount() >= outer.fragment.playService.getCurrentIndex())
        outer.fragment.songListView.setSelection(outer.fragment.playService.getCurrentIndex());
    }
  }
}
