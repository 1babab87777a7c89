/*
 * Wraps TimerFragment.refreshTimersOnUi in a Runnable so it can be posted.
 */
package com.ws.up.ui.frags.scene;

class RefreshTask implements Runnable {
  final TimerFragment fragment;

  RefreshTask(TimerFragment pFragment) {
    fragment = pFragment;
  }

  @Override
  public void run() {
    fragment.refreshTimersOnUi();
  }
}
