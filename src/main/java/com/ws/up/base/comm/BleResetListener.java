/*
 * Shows the ble_failed_req_reset toast when a connection moves to state 2 after
 * manager.connectTimeout has expired; every other transition does nothing.
 */
package com.ws.up.base.comm;

import com.ws.up.R;
import com.ws.up.ui.config.UiHelper;

/**
 * Ble reset listener
 */
class BleResetListener extends CommChannel.CommListener
{
    final BleManager manager;

    BleResetListener(BleManager mgr) {
        manager = mgr;
    }

    @Override
    public void onStateChanged(CommAddr address, int newStatus, int oldStatus) {
        if (newStatus == 2 && manager.connectTimeout.isExpired()) {
            UiHelper.showToast(R.string.ble_failed_req_reset, true);
        }
    }
}
