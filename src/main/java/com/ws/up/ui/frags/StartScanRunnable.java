package com.ws.up.ui.frags;

import com.ws.up.frame.CoreData;

class StartScanRunnable implements Runnable {
    final BulbSelectFragment fragment;

    StartScanRunnable(BulbSelectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Scheduled by onResume() at 6200 ms, after both reloads.
        CoreData.getInstance().connManager.startScan(6000);
    }
}
