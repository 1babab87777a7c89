/*
 * Handles the SDK result of updating a timer. Success shows a toast, redraws the fragment's timers
 * and logs the timer with the intent that carried the data. Failure only logs a warning, with no
 * toast and no change to the UI.
 */
package com.ws.up.ui.frags.scene;

import android.content.Intent;
import android.util.Log;

import com.ws.sdk.api.OperationCallback;
import com.ws.up.R;
import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.up.ui.config.UiHelper;

/** 时刻表更新回调。 */
class TimerUpdateCallback implements OperationCallback {

  TimerUpdateCallback(TimerFragment fragment, TimerController.CountdownItem timer, Intent intent) {
    this.fragment = fragment;
    this.timer = timer;
    this.intent = intent;
  }

  final TimerFragment fragment;
  final TimerController.CountdownItem timer;
  final Intent intent;

  @Override
  public void onSuccess() {
    UiHelper.showToast(R.string.alert_update_success, false);
    fragment.refreshTimersOnUi();
    Log.i(TimerFragment.TIMER_UPDATE_LOG_TAG, "Update timer success: " + timer + ", data: " + intent);
  }

  @Override
  public void onError(String e) {
    // The error message e is not written to the log.
    Log.w(TimerFragment.TIMER_UPDATE_LOG_TAG, "Update timer failed: " + timer + ", data: " + intent);
  }
}
