/*
 * Marks a switch as pending by calling onStatusChanged(2, 1, switchView), then waits up to three
 * seconds on the owner's lock, which DeleteTimerTaskCallback notifies. If the switch still reads 3
 * afterwards, it calls onStatusChanged(0, 3, switchView).
 */
package com.ws.up.ui.frags.scene;

import com.ws.up.ui.view.SimpleSwitch;

/** 等待定时响应。 */
class WaitTimerRunnable implements Runnable {

  WaitTimerRunnable(TimerFragment.CountdownAdapter.StateSwitchListener owner, SimpleSwitch ss) {
    this.owner = owner;
    this.switchView = ss;
  }

  final TimerFragment.CountdownAdapter.StateSwitchListener owner;
  final SimpleSwitch switchView;

  @Override
  public void run() {

    owner.onStatusChanged(2, 1, switchView);
    synchronized (owner.lock) {
      try {
        // The wait ends on notify or after 3000 ms, whichever comes first, and a spurious wake-up
        // can also end it early.
        owner.lock.wait(3000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    if (switchView.getStatus() == 3) {
      owner.onStatusChanged(0, 3, switchView);
    }
  }
}
