/*
 * Sets the start/stop switch on the current countdown item's view to a fixed state, and skips the
 * update when that item has no bound view.
 */
package com.ws.up.ui.frags.scene;

import com.ws.up.R;
import com.ws.up.ui.view.SimpleSwitch;

/** 更新开关显示。 */
class SwitchStateUpdater implements Runnable {

  SwitchStateUpdater(TimerFragment.CountdownTicker owner, int state) {
    this.owner = owner;
    this.state = state;
  }

  final TimerFragment.CountdownTicker owner;
  final int state;

  @Override
  public void run() {
    if (owner.currentItem.view != null) {
      ((SimpleSwitch) owner.currentItem.view.findViewById(R.id.ss_start_stop)).setStatus(state);
    }
  }
}
