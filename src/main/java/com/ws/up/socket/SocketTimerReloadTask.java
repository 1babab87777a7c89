/*
 * Each run calls refreshCountdowns on the activity given to create, so the countdown refresh can
 * be posted to a handler or queue and performed later.
 */
package com.ws.up.socket;

/**
 * Task that refreshes the activity's countdowns.
 */
final class SocketTimerReloadTask implements Runnable {

    private final SocketTimerListActivity activity;

    private SocketTimerReloadTask(SocketTimerListActivity activity) {
        this.activity = activity;
    }

    public static Runnable create(SocketTimerListActivity activity) {
        return new SocketTimerReloadTask(activity);
    }

    @Override
    public void run() {
        activity.refreshCountdowns();
    }
}
