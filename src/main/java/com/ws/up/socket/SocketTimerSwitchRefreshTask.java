/*
 * A Runnable that calls TimerSwitchListener.waitAndSync with the switch view captured at creation,
 * so that call can be handed to a handler or queue.
 */
package com.ws.up.socket;

import com.ws.up.ui.view.SimpleSwitch;

/**
 * Task that hands the switch to the listener.
 */
final class SocketTimerSwitchRefreshTask implements Runnable {

    private final SocketTimerListActivity.TimerListAdapter.TimerSwitchListener activity;
    private final SimpleSwitch switchView;

    private SocketTimerSwitchRefreshTask(
            SocketTimerListActivity.TimerListAdapter.TimerSwitchListener activity,
            SimpleSwitch switchView) {
        this.activity = activity;
        this.switchView = switchView;
    }

    public static Runnable create(SocketTimerListActivity.TimerListAdapter.TimerSwitchListener activity,
                                  SimpleSwitch switchView) {
        return new SocketTimerSwitchRefreshTask(activity, switchView);
    }

    /**
     * waitAndSync runs on whichever thread executes this task, because run calls it directly.
     */
    @Override
    public void run() {
        activity.waitAndSync(switchView);
    }
}
