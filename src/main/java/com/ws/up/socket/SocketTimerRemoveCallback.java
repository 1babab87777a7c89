package com.ws.up.socket;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.up.R;
import com.ws.up.ui.config.UiHelper;

/**
 * Callback for remove timer.
 */
class SocketTimerRemoveCallback implements TimerController.DeleteTimerTask.DeleteCallback {

    final SocketTimerListActivity.TimerListAdapter.DeleteClickListener owner;

    SocketTimerRemoveCallback(SocketTimerListActivity.TimerListAdapter.DeleteClickListener owner) {
        this.owner = owner;
    }

    /**
     * Callback handler.
     *
     * @param result operation result code.
     * @param node   the timer node.
     */
    @Override
    public void onDeleted(int result, TimerController.TimerNode node) {
        // result codes 0 and 7 both count as success
        if (result == 0 || result == 7) {
            // The toast is shown from the callback's thread. Only the list change is moved to the
            // UI thread.
            UiHelper.showToast(R.string.alert_delete_success, false);
            // Adapter data must change on the UI thread, so the row removal goes through
            // runOnUiThread.
            CoreData.activity.runOnUiThread(new SocketTimerRemoveRefreshTask(this));
        } else {
            // On failure the list is left as it is.
            UiHelper.showToast(R.string.alert_delete_failed, false);
        }
    }
}
