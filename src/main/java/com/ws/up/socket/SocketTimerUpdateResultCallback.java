/*
 * Receives the result of the add-timer task that SocketTimerUpdateCallback.onDeleted posts after a
 * successful delete while the item is off. It hands that result, together with the captured switch
 * view and list item, to the owner's applyResult. There, only result 0 marks the item on and sets
 * the switch to status 1. Any other code shows a failure toast and sets status 3.
 */
package com.ws.up.socket;

import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.up.frame.group.GroupCtrlItem;
import com.ws.up.ui.view.SimpleSwitch;

/**
 * AddTimerCallback entity for updater.
 */
final class SocketTimerUpdateResultCallback implements TimerController.AddTimerTask.ResultCallback {

    private final SocketTimerUpdateCallback owner;
    private final SimpleSwitch switchView;
    private final GroupCtrlItem item;

    private SocketTimerUpdateResultCallback(SocketTimerUpdateCallback owner,
                                            SimpleSwitch switchView, GroupCtrlItem item) {
        this.owner = owner;
        this.switchView = switchView;
        this.item = item;
    }

    public static TimerController.AddTimerTask.ResultCallback create(SocketTimerUpdateCallback owner,
                                                                     SimpleSwitch switchView,
                                                                     GroupCtrlItem item) {
        return new SocketTimerUpdateResultCallback(owner, switchView, item);
    }

    @Override
    public void onResult(int result) {
        // The switch view passed here may be null; applyResult checks for null before touching it.
        owner.applyResult(switchView, item, result);
    }
}
