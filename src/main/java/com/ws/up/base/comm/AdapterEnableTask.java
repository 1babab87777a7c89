/*
 * Runnable that turns the given Bluetooth adapter back on when run; run never uses the stored
 * GattCallback.
 */
package com.ws.up.base.comm;

import android.bluetooth.BluetoothAdapter;

class AdapterEnableTask implements Runnable {
    final GattCallback channel;
    final BluetoothAdapter adapter;

    AdapterEnableTask(GattCallback c, BluetoothAdapter a) {
        channel = c;
        adapter = a;
    }

    @Override
    public void run() {
        adapter.enable();
    }
}
