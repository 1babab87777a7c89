/*
 * Fades the add button in when page 1 is selected and out for any other page. The animator and
 * page number go to a PageFadeEndListener, and scroll events are ignored.
 */
package com.ws.up.ui.frags.scene;

import android.animation.ObjectAnimator;
import android.support.v4.view.ViewPager;

/** 切换Pager的动画处理 */
class PagerAnimListener implements ViewPager.OnPageChangeListener {
  final MusicFragment fragment;

  PagerAnimListener(MusicFragment pFragment) {
    fragment = pFragment;
  }

  @Override
  public void onPageSelected(final int position) {
    // The default direction is 1 to 0, and page 1 reverses it.
    float from = 1, to = 0;
    if(position == 1){
      from = 0;
      to = 1;
    }
    ObjectAnimator animator = ObjectAnimator.ofFloat(fragment.addManualButton, "alpha", from, to);
    animator.addListener(new PageFadeEndListener(this, animator, position));
    animator.start();
  }

  @Override
  public void onPageScrolled(int pPosition, float pPositionOffset, int pPositionOffsetPixels) {
  }

  @Override
  public void onPageScrollStateChanged(int pPosition) {
  }
}
