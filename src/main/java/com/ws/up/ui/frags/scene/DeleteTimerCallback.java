/*
 * Runs the first step of a two-step delete started by a state switch. On success it posts a second
 * delete task for the same slave, and DeleteTimerTaskCallback handles that task's result. On
 * failure it puts the switch back to its earlier state and flips the item's on flag back.
 */
package com.ws.up.ui.frags.scene;

import com.ws.up.R;
import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.up.frame.group.GroupCtrlItem;
import com.ws.up.ui.config.UiHelper;
import com.ws.up.ui.view.SimpleSwitch;
import com.ws.utils.TaskPool;

class DeleteTimerCallback implements TimerController.DeleteTimerTask.DeleteCallback {

  DeleteTimerCallback(TimerFragment.CountdownAdapter.StateSwitchListener owner, SimpleSwitch ss,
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
  public void onDeleted(int error, TimerController.TimerNode dummy) {
    // Status 7 is accepted as success alongside 0.
    if (error != 0 && error != 7) {
      switchView.setStatus(switchState);
      owner.item.isOn = !owner.item.isOn;
      UiHelper.showToast(R.string.alert_delete_failed, false);
    } else {
      TimerController.DeleteTimerTask deleteTask =
          new TimerController.DeleteTimerTask(item.getSlave().getId(), owner.stopRequest);
      deleteTask.setCallback(new DeleteTimerTaskCallback(this));
      TaskPool.getQueue().post(deleteTask);
    }
  }
}
