/*
 * Runs the second step of the switch-driven update, using the switch, earlier state and item held
 * by the parent. Failure rolls back as the first step does. Success sets the switch to 1, marks
 * the slave's stored on and off nodes on and shows a success toast; this step neither refreshes
 * the list nor notifies the lock.
 */
package com.ws.up.ui.frags.scene;

import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.up.ui.config.UiHelper;

class UpdateTimerTaskCallback implements TimerController.AddTimerTask.ResultCallback {

  UpdateTimerTaskCallback(UpdateTimerCallback parent) {
    this.parent = parent;
  }

  final UpdateTimerCallback parent;

  @Override
  public void onResult(int status) {
    if (status != 0) {
      UiHelper.showToast(R.string.alert_update_failed, false);
      parent.switchView.setStatus(parent.switchState);
      parent.owner.item.isOn = !parent.owner.item.isOn;
    } else {
      parent.switchView.setStatus(1);
      UniId id = parent.item.getSlave().getId();
      TimerController.TimerNode onTimer = CoreData.timerController.findOnNode(id);
      TimerController.TimerNode offTimer = CoreData.timerController.findOffNode(id);
      onTimer.isOn = true;
      offTimer.isOn = true;
      UiHelper.showToast(R.string.alert_update_success, false);
    }
  }
}
