/*
 * Turns an add-timer result into a call to TimerSwitchListener.onStartResult, putting the switch
 * view, list position and list item captured at creation ahead of the result code. It pairs with
 * SocketTimerSwitchAltCallback, which sends the same kind of result to onStopResult, so choosing
 * between the two decides which handler runs.
 */
package com.ws.up.socket;

import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.up.frame.group.GroupCtrlItem;
import com.ws.up.ui.view.SimpleSwitch;

/**
 * Auxiliary listener for switch action.
 */
final class SocketTimerSwitchCallback implements TimerController.AddTimerTask.ResultCallback {

    private final SocketTimerListActivity.TimerListAdapter.TimerSwitchListener activity;
    private final SimpleSwitch switchView;
    private final int position;
    private final GroupCtrlItem item;

    private SocketTimerSwitchCallback(
            SocketTimerListActivity.TimerListAdapter.TimerSwitchListener activity,
            SimpleSwitch switchView, int position, GroupCtrlItem item) {
        this.activity = activity;
        this.switchView = switchView;
        this.position = position;
        this.item = item;
    }

    public static TimerController.AddTimerTask.ResultCallback create(
            SocketTimerListActivity.TimerListAdapter.TimerSwitchListener activity,
            SimpleSwitch switchView, int position, GroupCtrlItem item) {
        return new SocketTimerSwitchCallback(activity, switchView, position, item);
    }


    /**
     * The result code is forwarded unchanged, and onStartResult interprets it.
     */
    @Override
    public void onResult(int result) {
        activity.onStartResult(switchView, position, item, result);
    }
}
