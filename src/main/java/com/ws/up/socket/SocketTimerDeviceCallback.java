/*
 * Turns a timer delete result into a call to TimerSwitchListener.onDeleteResult, putting the
 * switch view, list position and list item captured at creation ahead of the result and node. The
 * callback keeps no state of its own. What the result code means, and how the switch and item
 * change, is decided entirely by the listener.
 */
package com.ws.up.socket;

import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.up.frame.group.GroupCtrlItem;
import com.ws.up.ui.view.SimpleSwitch;

/**
 * Auxiliary listener for switch action.
 */
final class SocketTimerDeviceCallback implements TimerController.DeleteTimerTask.DeleteCallback {

    private final SocketTimerListActivity.TimerListAdapter.TimerSwitchListener activity;
    private final SimpleSwitch switchView;
    private final int position;
    private final GroupCtrlItem item;

    private SocketTimerDeviceCallback(
            SocketTimerListActivity.TimerListAdapter.TimerSwitchListener activity,
            SimpleSwitch switchView, int position, GroupCtrlItem item) {
        this.activity = activity;
        this.switchView = switchView;
        this.position = position;
        this.item = item;
    }

    public static TimerController.DeleteTimerTask.DeleteCallback create(
            SocketTimerListActivity.TimerListAdapter.TimerSwitchListener activity,
            SimpleSwitch switchView, int position, GroupCtrlItem item) {
        return new SocketTimerDeviceCallback(activity, switchView, position, item);
    }

    /**
     * Called by the delete task; result and node are passed through unchanged after the captured
     * values.
     */
    @Override
    public void onDeleted(int result, TimerController.TimerNode node) {
        activity.onDeleteResult(switchView, position, item, result, node);
    }
}
