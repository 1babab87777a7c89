package com.ws.up.socket;

import android.util.Log;

import com.ws.sdk.SdkEntry;
import com.ws.up.frame.UniId;

/**
 * Task that logs the socket status.
 */
class SocketStatusLogTask implements Runnable {

    final SocketTimerLongClickListener holder;

    /**
     * Constructor.
     *
     * @param holder the listener.
     */
    SocketStatusLogTask(SocketTimerLongClickListener holder) {
        this.holder = holder;
    }

    /**
     * Fetch status and log the result.
     */
    @Override
    public void run() {
        // deviceId is read when the task runs, not when it was queued.
        UniId id = new UniId(holder.activity.deviceId);
        int status = SdkEntry.getDeviceApi().getStatus(id).getCode();
        // Printed as eight zero-padded uppercase hex digits: 26 prints as 0000001A, and -1 prints
        // as FFFFFFFF.
        Log.i(SocketTimerListActivity.TAG, String.format("socket status:%08X", status));
    }
}
