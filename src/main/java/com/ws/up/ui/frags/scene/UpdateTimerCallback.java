/*
 * Runs the first step of a switch-driven update. If the preceding add succeeded, it posts a second
 * add task for the same slave carrying the owner's stop request, and UpdateTimerTaskCallback
 * handles that result. Failure shows a toast, restores the switch to its earlier state and flips
 * the item's on flag back, the same rollback the second step uses.
 */
package com.ws.up.ui.frags.scene;

import com.ws.up.R;
import com.ws.up.frame.group.GroupCtrlItem;
import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.up.ui.config.UiHelper;
import com.ws.up.ui.view.SimpleSwitch;
import com.ws.utils.TaskPool;

class UpdateTimerCallback implements TimerController.AddTimerTask.ResultCallback {

  UpdateTimerCallback(TimerFragment.CountdownAdapter.StateSwitchListener owner, SimpleSwitch ss,
                      int status, GroupCtrlItem item) {
    this.owner = owner;
    this.switchView = ss;
    this.switchState = status;
    this.item = item;
  }

  final TimerFragment.CountdownAdapter.StateSwitchListener owner;
  final SimpleSwitch switchView;
  final int switchState;
  final GroupCtrlItem item;

  @Override
  public void onResult(int status) {
    if (status != 0) {
      UiHelper.showToast(R.string.alert_update_failed, false);
      switchView.setStatus(switchState);
      owner.item.isOn = !owner.item.isOn;
    } else {
      TimerController.AddTimerTask addTask =
              new TimerController.AddTimerTask(item.getSlave().getId(), owner.stopRequest);
      addTask.setCallback(new UpdateTimerTaskCallback(this));
      TaskPool.getQueue().post(addTask);
    }
  }
}
