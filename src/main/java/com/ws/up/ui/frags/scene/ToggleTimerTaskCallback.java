/*
 * Finishes turning a timer on after the add task. Status 0 marks the item on, sets the switch to 1
 * and marks the slave's stored on and off nodes on when they are found. The list refreshes for
 * every status, and failure shows no message.
 */
package com.ws.up.ui.frags.scene;

import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.up.ui.config.UiHelper;

class ToggleTimerTaskCallback implements TimerController.AddTimerTask.ResultCallback {

  ToggleTimerTaskCallback(ToggleTimerCallback parent) {
    this.parent = parent;
  }

  final ToggleTimerCallback parent;

  @Override
  public void onResult(int status) {
    if (status == 0) {
      parent.owner.item.isOn = true;
      // The stored nodes are updated only when a switch view exists.
      if (parent.switchView != null) {
        parent.switchView.setStatus(1);
        UniId id = parent.item.getSlave().getId();
        TimerController.TimerNode onTimer = CoreData.timerController.findOnNode(id);
        TimerController.TimerNode offTimer = CoreData.timerController.findOffNode(id);
        if (onTimer != null) {
          onTimer.isOn = true;
        }
        if (offTimer != null) {
          offTimer.isOn = true;
        }
      }
      UiHelper.showToast(R.string.alert_update_success, false);
    }
    parent.owner.adapter.refreshCallback.run();
  }
}
