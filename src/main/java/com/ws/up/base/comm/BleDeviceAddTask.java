/*
 * Adds a connection for a scanned BLE device. The check and the registration both happen under the
 * manager.connections lock, so when two tasks carry the same address only the first registers.
 * That first one also reports the device online through manager.callback, using an id from the id
 * manager. Any later one resets its own unused connection instead.
 */
package com.ws.up.base.comm;

import android.util.Log;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;

/**
 * Registers the connection of a BLE device, unless one for its address already exists
 */
class BleDeviceAddTask implements Runnable
{
    final BleManager manager;
    final CommAddr addr;
    final BleManager.BleScanResult device;
    final LeConnection connection;

    BleDeviceAddTask(BleManager mgr, CommAddr address, BleManager.BleScanResult bleScanResult, LeConnection connection) {
        manager = mgr;
        addr = address;
        this.device = bleScanResult;
        this.connection = connection;
    }

    @Override
    public void run() {
        synchronized (manager.connections) {
            if (!manager.connections.containsKey(addr)) {
                Log.i(BleManager.LOG_TAG, "BL Device is added: " + device.device.getAddress());
                manager.registerConnection(addr, connection);
                if (manager.callback != null) {
                    UniId id = CoreData.getInstance().idManager.getOrCreate(addr);
                    manager.callback.onDeviceStateChanged(id, true);
                }
            }
            else {
                Log.i(BleManager.LOG_TAG, "Exist BL Device skiped: " + device.device.getAddress());
                // Resetting drops the duplicate connection's state and its listeners.
                connection.reset();
            }
        }
    }
}
