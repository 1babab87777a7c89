/*
 * When the delete shrink ends, restores the row's scale to 1 so a reused view is not drawn small,
 * then notifies the fragment's adapter.
 */
package com.ws.up.ui.frags;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ScaleResetListener extends AnimatorListenerAdapter {
  final RowButtonListener host;

  ScaleResetListener(RowButtonListener host) {
    this.host = host;
  }

  @Override
  public void onAnimationEnd(Animator anim) {
    host.row.setScaleX(1.0f);
    host.row.setScaleY(1.0f);

    host.adapter.fragment.adapter.notifyDataSetChanged();
  }
}
