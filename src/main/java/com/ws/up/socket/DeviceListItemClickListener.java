/*
 * Forwards each click on a view that uses this listener to DeviceListActivity.sendScanRequest,
 * passing the clicked view along.
 */
package com.ws.up.socket;

import android.view.View;

/**
 * Auxiliary event listener.
 */
final class DeviceListItemClickListener implements View.OnClickListener {

    /**
     * The listener holds no state, so one instance is shared by every caller of getInstance.
     */
    private static final DeviceListItemClickListener INSTANCE =
            new DeviceListItemClickListener();

    private DeviceListItemClickListener() {
    }

    public static View.OnClickListener getInstance() {
        return INSTANCE;
    }

    @Override
    public void onClick(View view) {
        DeviceListActivity.sendScanRequest(view);
    }
}
