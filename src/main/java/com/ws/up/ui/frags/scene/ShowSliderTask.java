/*
 * Wraps TimerFragment.rebuildTimerList in a Runnable; running it does nothing else.
 */
package com.ws.up.ui.frags.scene;

class ShowSliderTask implements Runnable {
  final TimerFragment fragment;

  ShowSliderTask(TimerFragment pFragment) {
    fragment = pFragment;
  }

  @Override
  public void run() {
    fragment.rebuildTimerList();
  }
}
