/*
 * OperationCallback for deleting a timer. It logs the outcome together with the timer config, then
 * forwards success, or the error reason unchanged, to an optional inner callback.
 */
package com.ws.up.frame.devices.slaves;

import android.util.Log;

import com.ws.sdk.api.OperationCallback;

class TimerDeleteListener implements OperationCallback {
    final TimerManager manager;
    final TimerManager.DeviceInvokedTimerItemConfig config;
    final OperationCallback callback;

    TimerDeleteListener(TimerManager manager, TimerManager.DeviceInvokedTimerItemConfig config, OperationCallback callback) {
        this.manager = manager;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        Log.d(TimerManager.TAG, "Delete timer succeed, timer: " + config);

        if (null != callback) {
            callback.onSuccess();
        }

    }

    @Override
    public void onError(String reason) {
        // The reason is passed through as is, so the inner callback sees the same text that is
        // logged.
        Log.d(TimerManager.TAG, "Delete timer failed, timer: " + config + ", reason: " + reason);

        if (null != callback) {
            callback.onError(reason);
        }
    }
}
