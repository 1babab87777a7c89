/*
 * Calls dumpTimers(false) and then checkSyncedData on the shared timer controller, and only after
 * both refreshes the fragment's timer list.
 */
package com.ws.up.ui.frags.scene;

import com.ws.up.frame.CoreData;

class StopReleaseTask implements Runnable{
  final TimerFragment fragment;

  StopReleaseTask(TimerFragment pFragment) {
    fragment = pFragment;
  }

  @Override
  public void run() {
    CoreData.timerController.dumpTimers(false);
    CoreData.timerController.checkSyncedData();
    fragment.refreshTimersOnUi();
  }
}
