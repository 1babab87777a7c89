/*
 * Creates the GATT connection for a LeConnection after tearing down any existing one, stores it in
 * conn.gatt, and then asks the connection to connect.
 */
package com.ws.up.base.comm;

import android.util.Log;

import com.ws.up.frame.CoreData;

class GattConnectTask implements Runnable {
    final LeConnection conn;
    GattConnectTask(LeConnection conn) {
        this.conn = conn;
    }
    public void run() {
        Log.i(LeConnection.TAG, conn.gatt + " " + conn.device + " " + conn.gattCallback) ;

        if (conn.gatt != null)
            conn.resetGatt();

        Log.i(LeConnection.TAG, "Connect Gatt:" + this);
        // autoConnect is false, and GattCallback receives every event for this GATT object.
        conn.gatt = conn.device.connectGatt(CoreData.application, false, conn.gattCallback);
        if (conn.gatt != null) {
            conn.connectGatt();
        } else {
            Log.w(LeConnection.TAG, "Get gatt failed when init LEConn: " + this);
        }
    }
}
