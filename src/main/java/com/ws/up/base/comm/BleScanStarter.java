/*
 * Starts one LE scan unless a scan is already running, holding the lock on CommServer.scanning. It
 * clears scanDevices first so that devices seen in an earlier scan are reported again. It stores
 * startLeScan's result, so a failed start leaves scanning false.
 */
package com.ws.up.base.comm;

import android.util.Log;

/**
 * Start scanner task
 */
class BleScanStarter implements Runnable
{
    final BleManager manager;

    BleScanStarter(BleManager mgr) {
        manager = mgr;
    }

    @Override
    public void run() {
        synchronized (CommServer.scanning) {
            if (CommServer.scanning) {
                return;
            }
            CommServer.scanning = true;

            Log.i(BleManager.LOG_TAG, "Start to scan bluetooth-LE devices!");

            synchronized (manager.scanDevices) {
                manager.scanDevices.clear();
            }

            CommServer.scanning = manager.bluetoothAdapter.startLeScan(null, manager.getScanCallback());
        }
    }
}
