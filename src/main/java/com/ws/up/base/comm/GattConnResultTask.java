/*
 * Applies the outcome of GATT init once it has run. When the shared flag is set, it marks the
 * connection state 4 and replays a successful connected state change through the callback;
 * otherwise it sets state 2 and resets the GATT handle.
 */
package com.ws.up.base.comm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import java.util.concurrent.atomic.AtomicBoolean;

class GattConnResultTask implements Runnable {
    final AtomicBoolean connected;
    final GattCallback connection;
    final BluetoothGatt gatt;
    
    GattConnResultTask(GattCallback conn, AtomicBoolean conned, BluetoothGatt gatt) {
        this.connection = conn; this.connected = conned; this.gatt = gatt;
    }
    
    @Override
    public void run() {
        if(connected.get()) {
            // Init succeeded, and notify.
            connection.conn.setState(4); // connected
            connection.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        }
        else {
            connection.conn.setState(2);
            connection.conn.resetGatt();
        }
    }
}
