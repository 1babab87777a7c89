/*
 * Receives the result of adding a timer task. A nonzero status shows a failure toast; zero runs
 * the owning fragment's timer adapter refresh callback.
 */
package com.ws.up.ui.frags.scene;

import com.ws.up.R;
import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.up.ui.config.UiHelper;

class AddTimerTaskCallback implements TimerController.AddTimerTask.ResultCallback {

  AddTimerTaskCallback(TimerFragment fragment) {
    this.fragment = fragment;
  }

  final TimerFragment fragment;

  @Override
  public void onResult(int status) {
    if (status != 0) {
      UiHelper.showToast(R.string.alert_add_timer_task_failed, false);
    } else {
      fragment.timerAdapter.refreshCallback.run();
    }
  }
}
