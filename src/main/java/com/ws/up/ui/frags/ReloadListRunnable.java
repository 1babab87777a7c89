/*
 * Runs on the UI thread to swap in the rows built by reloadBulbs and notify the adapter; it does
 * nothing before the list view exists.
 */
package com.ws.up.ui.frags;

import java.util.List;

class ReloadListRunnable implements Runnable {
    final BulbSelectFragment fragment;
    final List list;

    ReloadListRunnable(BulbSelectFragment fragment, List list) {
        this.fragment = fragment;
        this.list = list;
    }

    @Override
    public void run() {
        if (fragment.selectedItems == null || fragment.bulbListView == null) {
            return;
        }
        fragment.selectedItems = list;
        fragment.adapter.notifyDataSetChanged();
    }
}
