package com.ws.up.socket;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.up.frame.group.GroupCtrlItem;
import com.ws.up.R;
import com.ws.up.ui.config.UiHelper;
import com.ws.up.ui.view.SimpleSwitch;

/**
 * Call back object for OFF version.
 */
class SocketTimerDeleteCallback implements TimerController.DeleteTimerTask.DeleteCallback {

    /**
     * These fields are captured when the delete is requested and read only when the result
     * arrives.
     */
    final SocketTimerListActivity.TimerListAdapter.TimerSwitchListener activity;
    final SimpleSwitch switchView;
    final int position;
    final GroupCtrlItem item;

    /**
     * Constructor.
     *
     * @param activity   the handler.
     * @param switchView switch view.
     * @param position   list position.
     * @param item       list item.
     */
    SocketTimerDeleteCallback(
            SocketTimerListActivity.TimerListAdapter.TimerSwitchListener activity,
            SimpleSwitch switchView, int position, GroupCtrlItem item) {
        this.activity = activity;
        this.switchView = switchView;
        this.position = position;
        this.item = item;
    }

    /**
     * Delete result.
     *
     * @param result the operation result.
     * @param node   the timer node.
     */
    @Override
    public void onDeleted(int result, TimerController.TimerNode node) {
        // result codes 0 and 7 both count as success
        if (result == 0 || result == 7) {
            // Status 3 is the value SocketTimerUpdateCallback also sets after a successful delete.
            switchView.setStatus(3);
            UniId id = item.getSlave().getId();
            // The on node and the off node of this slave are both cleared, so the two stay in
            // step.
            TimerController.TimerNode onNode = CoreData.timerController.findOnNode(id);
            TimerController.TimerNode offNode = CoreData.timerController.findOffNode(id);
            onNode.isOn = false;
            offNode.isOn = false;
            // notify must hold the monitor of activity.lock. It wakes one thread waiting on that
            // lock, if there is one.
            synchronized (activity.lock) {
                activity.lock.notify();
            }
            UiHelper.showToast(R.string.alert_delete_success, false);
        } else {
            // On failure the switch status is set from position, and the item's isOn flag is
            // toggled.
            switchView.setStatus(position);
            activity.item.isOn = !activity.item.isOn;
            UiHelper.showToast(R.string.alert_delete_failed, false);
        }
    }

}
