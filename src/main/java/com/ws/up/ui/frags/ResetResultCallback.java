/*
 * Reports the outcome of a device reset as a toast naming the device, reaching it through the
 * runnable's RowButtonListener.
 */
package com.ws.up.ui.frags;

import android.util.Log;

import com.ws.up.R;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.ui.config.UiHelper;

class ResetResultCallback extends BaseDevice.ResultCallback {
  final ResetDeviceRunnable host;

  ResetResultCallback(ResetDeviceRunnable host) {
    this.host = host;
  }

  @Override
  public void onResult(int result) { // 0 -- succ
    // Only 0 counts as success: a result of 0 shows the success text, while any other value, such
    // as 3, shows failed.
    boolean resetSucc = (result == 0);

    UiHelper.showToast(
      UiHelper.getStringRes(R.string.reset) + " " + host.host.slave.getName() + " " + UiHelper.getStringRes(resetSucc ? R.string.succ : R.string.failed), true);

    Log.i(BulbSelectFragment.TAG, "Reset " + (resetSucc ? "succ!" : "falied..."));
  }
}
