/*
 * Sends a reset request to the host row's device, showing a toast first, and leaves reporting the
 * outcome to ResetResultCallback.
 */
package com.ws.up.ui.frags;

import com.ws.up.R;
import com.ws.up.ui.config.UiHelper;

class ResetDeviceRunnable implements Runnable {
  final RowButtonListener host;

  ResetDeviceRunnable(RowButtonListener host) {
    this.host = host;
  }

  @Override
  public void run() {
    UiHelper.showToast(UiHelper.getStringRes(R.string.reseting) + " " + host.slave.getName() + "...", false);

    // request code 12: reset the device
    host.slave.handleRequest(12, new ResetResultCallback(this));
  }
}
