/*
 * Runs on the TaskPool queue and sends the opposite of the current lock state, so a locked device
 * gets an unlock command.
 */
package com.ws.up.ui.frags;

class ToggleLockRunnable implements Runnable {
  final RowButtonListener host;

  ToggleLockRunnable(RowButtonListener host) {
    this.host = host;
  }

  @Override
  public void run() {
    host.slave.lockController.sendLockCmd(!host.slave.lockController.isLocked());
  }
}
