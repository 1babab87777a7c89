package com.ws.up.ui.view;

import android.view.View;

/**
 * Once the content view has its size, the current status is applied again without animation, so
 * the dot rests where the status puts it. Removes itself after that first run.
 */
class SwitchLayoutChangeListener implements View.OnLayoutChangeListener {

  final SimpleSwitch switchView;

  SwitchLayoutChangeListener(SimpleSwitch switchView) {
    this.switchView = switchView;
  }

  @Override
  public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    switchView.setStatusAnimated(switchView.getStatus(), false);
    view.removeOnLayoutChangeListener(this);
  }
}
