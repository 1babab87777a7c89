package com.ws.up.base.comm;

import android.util.Log;

/**
 * Task (executed in main thread) to retry GATT init.
 *
 */
class MainThreadInitTask implements Runnable {
    final GattInitRunner task;
    
    MainThreadInitTask(GattInitRunner r) { task = r; }
    
    @Override
    public void run() {
        Log.i(LeConnection.TAG, "Try to init gatt service in MainThread...");
        // Final attempt. The result task follows whether or not init succeeded.
        task.initTask.run();
        task.mainTask.run();
    }
}
