/*
 * Runs the second step of the switch-driven delete, reading the switch, its earlier state and the
 * item from the parent DeleteTimerCallback. Failure restores the switch and flips the item's flag
 * back. Success sets the switch to status 3, clears the on flags of the slave's stored on and off
 * nodes, and wakes whoever waits on the owner's lock.
 */
package com.ws.up.ui.frags.scene;

import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.up.ui.config.UiHelper;

class DeleteTimerTaskCallback implements TimerController.DeleteTimerTask.DeleteCallback {

  DeleteTimerTaskCallback(DeleteTimerCallback parent) {
    this.parent = parent;
  }

  final DeleteTimerCallback parent;

  @Override
  public void onDeleted(int error, TimerController.TimerNode dummy) {
    if (error != 0 && error != 7) {
      parent.switchView.setStatus(parent.switchState);
      parent.owner.item.isOn = !parent.owner.item.isOn;
      UiHelper.showToast(R.string.alert_delete_failed, false);
    } else {
      parent.switchView.setStatus(3);
      UniId id = parent.item.getSlave().getId();
      TimerController.TimerNode onTimer = CoreData.timerController.findOnNode(id);
      TimerController.TimerNode offTimer = CoreData.timerController.findOffNode(id);
      onTimer.isOn = false;
      offTimer.isOn = false;
      // notify must run inside a block synchronized on the same lock or it throws
      // IllegalMonitorStateException; it lets WaitTimerRunnable stop before its 3000 ms timeout.
      synchronized (parent.owner.lock) {
        parent.owner.lock.notify();
      }
      UiHelper.showToast(R.string.alert_delete_success, false);
    }
  }
}
