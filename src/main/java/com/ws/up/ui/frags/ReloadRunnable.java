/*
 * Each run queues a new ReloadBulbListRunnable on TaskPool, so callers like the device listener
 * return without doing the reload.
 */
package com.ws.up.ui.frags;

import com.ws.utils.TaskPool;

class ReloadRunnable implements Runnable {
    final BulbSelectFragment fragment;

    ReloadRunnable(BulbSelectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        TaskPool.getQueue().post(new ReloadBulbListRunnable(this));
    }
}
