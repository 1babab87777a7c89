/*
 * A Runnable that calls notifyDataSetChanged on the adapter given to create, so that a data-change
 * notice can be posted to whichever handler or queue runs it.
 */
package com.ws.up.socket;

import android.widget.BaseAdapter;

/**
 * Task that notifies the adapter of data changes.
 */
final class NotifyAdapterTask implements Runnable {

    private final BaseAdapter adapter;

    private NotifyAdapterTask(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public static Runnable create(BaseAdapter adapter) {
        return new NotifyAdapterTask(adapter);
    }

    @Override
    public void run() {
        adapter.notifyDataSetChanged();
    }
}
