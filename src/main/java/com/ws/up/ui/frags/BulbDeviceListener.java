/*
 * Refreshes the bulb list whenever the id manager reports a device added or removed, by running
 * reloadTask, which just queues the reload on TaskPool.
 */
package com.ws.up.ui.frags;

import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.devices.IdManager;

class BulbDeviceListener extends IdManager.DeviceListener {
    final BulbSelectFragment fragment;

    BulbDeviceListener(BulbSelectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDeviceAdded(BaseDevice device) {
        fragment.reloadTask.run();
    }

    @Override
    public void onDeviceRemoved(BaseDevice device) {
        fragment.reloadTask.run();
    }
}
