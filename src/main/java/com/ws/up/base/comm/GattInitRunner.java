/*
 * Runs the GATT init on the current thread. If the shared flag is still false afterwards, it posts
 * a MainThreadInitTask to the main looper, which retries the init and then runs the result task
 * whatever the outcome. When the first attempt succeeds, the result task runs here instead. If the
 * flag is already set on entry, nothing runs at all.
 */
package com.ws.up.base.comm;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Task for initializing a GATT connection; retries on the main thread if it fails.
 *
 */
class GattInitRunner implements Runnable {
    final Runnable initTask;
    final Runnable mainTask;
    final AtomicBoolean connected;
    final GattCallback connection;
    
    GattInitRunner(GattCallback callback, AtomicBoolean conned, Runnable init, Runnable result) {
        this.connection = callback; this.connected = conned;
        this.initTask = init; this.mainTask = result;
    }
    
    @Override
    public void run() {
        if(!connected.get()) {
            Log.i(LeConnection.TAG, "Try to init gatt service in thread: " + Thread.currentThread());
            initTask.run();
            if(!connected.get()) {
                new Handler(Looper.getMainLooper()).post(new MainThreadInitTask(this));
            }
            else
                mainTask.run();
        }
    }
}
