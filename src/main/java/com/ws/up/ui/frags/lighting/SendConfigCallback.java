/*
 * Receives the result of the lighting group command and reports it by log and toast; an error code
 * of 0 counts as success, and anything else as failure.
 */
package com.ws.up.ui.frags.lighting;

import android.util.Log;

import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.up.ui.config.UiHelper;

class SendConfigCallback extends StandardSlave.ActResult {

    final SendConfigTask task;

    SendConfigCallback(SendConfigTask _task) { task = _task; }

    @Override
    public void onResult(int err) {
        Log.i(LightingFragment.TAG, "Update ret: " + err);
        UiHelper.showToast(err == 0 ? "Send succ!" : "Send failed!",
                false);
    }
}
