package com.ws.up.socket;

import android.view.View;

import com.ws.utils.TaskPool;

/**
 * Long click listener that queues a socket status log task.
 */
class SocketTimerLongClickListener implements View.OnLongClickListener {

    final SocketTimerListActivity activity;

    /**
     * Constructor.
     *
     * @param activity the parent activity.
     */
    SocketTimerLongClickListener(SocketTimerListActivity activity) {
        this.activity = activity;
    }

    /**
     * Long click event processor.
     *
     * @param v the view.
     * @return true if event is consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        // The status is fetched in a TaskPool task rather than inside the click handler itself.
        TaskPool.getQueue().post(new SocketStatusLogTask(this));
        // Returning false leaves the long click unconsumed, so the view's other handling still
        // runs.
        return false;
    }
}
