/*
 * Finishes a timer re-save. On status 0 it reloads the pending row from the stored timer keyed by
 * the item's currentUtc, shows success and sets the row's switch to 1. The list refresh runs for
 * every status.
 */
package com.ws.up.ui.frags.scene;

import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.up.ui.config.UiHelper;
import com.ws.up.ui.view.SimpleSwitch;

class TimerLoadTaskCallback implements TimerController.AddTimerTask.ResultCallback {

  TimerLoadTaskCallback(TimerLoadCallback parent) {
    this.parent = parent;
  }

  final TimerLoadCallback parent;

  @Override
  public void onResult(int status) {
    if (status == 0) {
      TimerFragment fragment = parent.fragment;
      TimerController.CountdownItem timer = parent.timer;
      // The row being edited; the list is rebuilt only after this.
      TimerController.CountdownItem itemView = fragment.timerAdapter.pendingItem;
      itemView.loadFrom(CoreData.timerController.storedTimers.get(timer.currentUtc));
      UiHelper.showToast(R.string.alert_update_success, false);
      ((SimpleSwitch) itemView.view.findViewById(R.id.ss_start_stop))
          .setStatus(1);
    }
    parent.fragment.timerAdapter.refreshCallback.run();
  }
}
