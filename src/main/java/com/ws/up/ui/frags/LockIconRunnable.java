/*
 * Redraws the host row's lock icon from the device's current lock state, to show the outcome of a
 * lock toggle.
 */
package com.ws.up.ui.frags;

import com.ws.up.R;

class LockIconRunnable implements Runnable {
  final RowButtonListener host;

  LockIconRunnable(RowButtonListener host) {
    this.host = host;
  }

  @Override
  public void run() {
    host.lockIcon.setImageResource(host.slave.lockController.isLocked() ? R.drawable.icon_lock_on : R.drawable.icon_lock_off);
  }
}
