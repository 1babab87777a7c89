/*
 * Queued by onResume right after connManager.stopAll(), it starts the connection manager's
 * communication for keys 1 and 2.
 */
package com.ws.up.ui.frags;

import com.ws.up.frame.CoreData;

class StartCommRunnable implements Runnable {
    final BulbSelectFragment fragment;

    StartCommRunnable(BulbSelectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        CoreData.getInstance().connManager.startComm(1);
        CoreData.getInstance().connManager.startComm(2);
    }
}
