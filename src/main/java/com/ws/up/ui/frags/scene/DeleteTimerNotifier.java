/*
 * Reports the result of a delete started by a row's delete button. Errors other than 7 show a
 * failure toast, while 0 or 7 shows success and refreshes the owner's adapter list.
 */
package com.ws.up.ui.frags.scene;

import com.ws.up.R;
import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.up.ui.config.UiHelper;

/** 删除定时执行回调。 */
class DeleteTimerNotifier implements TimerController.DeleteTimerTask.DeleteCallback {

  DeleteTimerNotifier(TimerFragment.CountdownAdapter.DeleteClickListener owner) {
    this.owner = owner;
  }

  final TimerFragment.CountdownAdapter.DeleteClickListener owner;

  @Override
  public void onDeleted(int error, TimerController.TimerNode node) {
    if (error != 0 && error != 7) {
      UiHelper.showToast(R.string.alert_delete_failed, false);
    } else {
      UiHelper.showToast(R.string.alert_delete_success, false);
      owner.adapter.refreshCallback.run();
    }
  }
}
