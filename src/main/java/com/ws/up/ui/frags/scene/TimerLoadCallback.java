/*
 * Runs the first half of re-saving a timer. After the old entry is deleted it posts an add task
 * for the same slave with the new countdown item, and TimerLoadTaskCallback finishes the work. The
 * fields are kept for that nested callback.
 */
package com.ws.up.ui.frags.scene;

import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.up.frame.group.GroupCtrlItem;
import com.ws.utils.TaskPool;

class TimerLoadCallback implements TimerController.DeleteTimerTask.DeleteCallback {

  TimerLoadCallback(TimerFragment fragment, GroupCtrlItem item, TimerController.CountdownItem timer,
                    long id) {
    this.fragment = fragment;
    this.item = item;
    this.timer = timer;
    this.timerId = id;
  }

  final TimerFragment fragment;
  final GroupCtrlItem item;
  final TimerController.CountdownItem timer;
  final long timerId;

  @Override
  public void onDeleted(int status, TimerController.TimerNode data) {
    // Status 7 counts as success here too. The list refreshes here only when no re-add is posted.
    if (status == 0 || status == 7) {
      TimerController.AddTimerTask addTask =
          new TimerController.AddTimerTask(item.getSlave().getId(), timer);
      addTask.setCallback(new TimerLoadTaskCallback(this));
      // No refresh happens on this branch because TimerLoadTaskCallback runs one whatever the add
      // status.
      TaskPool.getQueue().post(addTask);
    } else {
      fragment.timerAdapter.refreshCallback.run();
    }
  }
}
