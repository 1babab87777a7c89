/*
 * Forwards a view click to SocketTimerListActivity.onAddClicked with the clicked view; create
 * binds each listener to one activity instance.
 */
package com.ws.up.socket;

import android.view.View;

/**
 * View onClick listener forwarding to the activity.
 */
final class SocketTimerAddClickListener implements View.OnClickListener {

    /**
     * This is a strong reference, so the activity stays reachable for as long as a view keeps this
     * listener.
     */
    private final SocketTimerListActivity activity;

    private SocketTimerAddClickListener(SocketTimerListActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(SocketTimerListActivity activity) {
        return new SocketTimerAddClickListener(activity);
    }

    @Override
    public void onClick(View view) {
        activity.onAddClicked(view);
    }
}
