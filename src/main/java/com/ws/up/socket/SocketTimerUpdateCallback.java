package com.ws.up.socket;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.up.frame.group.GroupCtrlItem;
import com.ws.up.R;
import com.ws.up.ui.config.UiHelper;
import com.ws.up.ui.view.SimpleSwitch;
import com.ws.utils.TaskPool;

/**
 * Call back object for ON version.
 */
class SocketTimerUpdateCallback implements TimerController.DeleteTimerTask.DeleteCallback {

    /**
     * Captured at request time. item's slave's id selects the device for any follow-up add, as it
     * did for the delete, and position is reused as the switch status on failure.
     */
    final SocketTimerListActivity.TimerListAdapter.ItemSwitchListener activity;
    final SimpleSwitch switchView;
    final GroupCtrlItem item;
    final int position;

    /**
     * Constructor.
     *
     * @param activity   the handler.
     * @param switchView switch view.
     * @param item       list item.
     * @param position   list position.
     */
    SocketTimerUpdateCallback(
            SocketTimerListActivity.TimerListAdapter.ItemSwitchListener activity,
            SimpleSwitch switchView, GroupCtrlItem item, int position) {
        this.activity = activity;
        this.switchView = switchView;
        this.item = item;
        this.position = position;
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
            // There are two paths. If the item was on, the delete alone turns it off. If it was
            // off, the successful delete is followed by an AddTimerTask that applies
            // activity.item.
            if (activity.item.isOn) {
                activity.item.isOn = false;
                if (node != null) {
                    // The node is stored keyed by its currUtc. This is skipped when the delete
                    // returns no node. It is kept as off, so the list shows it off again.
                    node.isOn = false;
                    CoreData.timerController.storedTimers.put(node.currUtc, node);
                }
                UiHelper.showToast(R.string.alert_delete_success, false);
                if (switchView != null) {
                    switchView.setStatus(3);
                }
            } else {
                TimerController.AddTimerTask task =
                        new TimerController.AddTimerTask(this.item.getSlave().getId(), activity.item);
                // The add result comes back through applyResult, which accepts only code 0, unlike
                // the 0 or 7 accepted for the delete.
                task.setCallback(SocketTimerUpdateResultCallback.create(this, switchView, item));
                TaskPool.getQueue().post(task);
            }
        } else {
            // The toast depends on the path: delete failed when the item was on, and update failed
            // when it was off.
            if (activity.item.isOn) {
                UiHelper.showToast(R.string.alert_delete_failed, false);
            } else {
                UiHelper.showToast(R.string.alert_update_failed, false);
            }
            if (switchView != null) {
                // The switch is reset to the position value. The null checks let callers pass no
                // switch view.
                switchView.setStatus(position);
            }
        }
    }

    /**
     * Perform UI update if need be.
     *
     * @param switchView switch view.
     * @param item       list item.
     * @param result     operation result.
     */
    final void applyResult(SimpleSwitch switchView, GroupCtrlItem item, int result) {
        // Only 0 counts as success here. Any other code shows a failure toast and resets the switch.
        if (result == 0) {
            activity.item.isOn = true;
            UiHelper.showToast(R.string.alert_update_success, false);
            // The on and off nodes are marked on only when a switch view exists; with a null
            // switchView only item.isOn is set.
            if (switchView != null) {
                switchView.setStatus(1);
                UniId id = item.getSlave().getId();
                TimerController.TimerNode onNode = CoreData.timerController.findOnNode(id);
                TimerController.TimerNode offNode = CoreData.timerController.findOffNode(id);
                onNode.isOn = true;
                offNode.isOn = true;
            }
        } else {
            UiHelper.showToast(R.string.alert_update_failed, false);
            if (switchView != null) {
                switchView.setStatus(3);
            }
        }
    }

}
