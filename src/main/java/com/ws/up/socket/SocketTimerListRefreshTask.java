/*
 * Each run calls scheduleRefresh once on the activity given to create, so that call can be posted
 * to a handler or queue and run later.
 */
package com.ws.up.socket;

/**
 * Task that runs the activity's scheduled refresh.
 */
final class SocketTimerListRefreshTask implements Runnable {

    private final SocketTimerListActivity activity;

    private SocketTimerListRefreshTask(SocketTimerListActivity activity) {
        this.activity = activity;
    }

    public static Runnable create(SocketTimerListActivity activity) {
        return new SocketTimerListRefreshTask(activity);
    }

    @Override
    public void run() {
        activity.scheduleRefresh();
    }
}
