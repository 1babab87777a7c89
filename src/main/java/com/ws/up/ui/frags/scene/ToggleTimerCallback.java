/*
 * Handles the delete that starts a timer toggle from an item switch, with the item's on flag
 * choosing the direction. If the item was on, the delete finishes the job and the flag, the
 * returned node and the switch are turned off. If it was off, an add task re-creates the timer and
 * ToggleTimerTaskCallback completes it. Errors other than 7 restore the switch and refresh the
 * list.
 */
package com.ws.up.ui.frags.scene;

import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.up.frame.group.GroupCtrlItem;
import com.ws.up.ui.config.UiHelper;
import com.ws.up.ui.view.SimpleSwitch;
import com.ws.utils.TaskPool;

class ToggleTimerCallback implements TimerController.DeleteTimerTask.DeleteCallback {

  ToggleTimerCallback(TimerFragment.CountdownAdapter.ItemSwitchListener owner, SimpleSwitch ss,
                      GroupCtrlItem item, int status) {
    this.owner = owner;
    this.switchView = ss;
    this.item = item;
    this.switchState = status;
  }

  final TimerFragment.CountdownAdapter.ItemSwitchListener owner;
  final SimpleSwitch switchView;
  final GroupCtrlItem item;
  final int switchState;

  @Override
  public void onDeleted(int error, TimerController.TimerNode dummy) {
    if (error != 0 && error != 7) {
      // The message follows the direction of the toggle: an on item was being deleted, an off one
      // updated.
      UiHelper.showToast(owner.item.isOn ? R.string.alert_delete_failed :
          R.string.alert_update_failed, false);
      if (switchView != null) {
        switchView.setStatus(switchState);
      }
      owner.adapter.refreshCallback.run();
    } else if (owner.item.isOn) {
      owner.item.isOn = false;
      if (dummy != null) {
        dummy.isOn = false;
        // The node returned by the delete is stored again under its currUtc, so it stays in
        // storedTimers but is marked off.
        CoreData.timerController.storedTimers.put(dummy.currUtc, dummy);
      }
      UiHelper.showToast(R.string.alert_delete_success, false);
      if (switchView != null) {
        switchView.setStatus(3);
      }
      owner.adapter.refreshCallback.run();
    } else {
      TimerController.AddTimerTask addTask =
          new TimerController.AddTimerTask(item.getSlave().getId(), owner.item);
      addTask.setCallback(new ToggleTimerTaskCallback(this));
      TaskPool.getQueue().post(addTask);
    }
  }
}
