/*
 * Looks up the GATT service for the connection's chip type and fills conn.characteristics,
 * recording success in the shared AtomicBoolean that GattInitRunner and the result task read
 * afterwards. TI chips must expose all eight characteristics; CSR chips need only one, after which
 * notifications are switched on so data can be received. The task writes gattService and
 * characteristics straight into the connection, so they hold valid values only after this has run.
 */
package com.ws.up.base.comm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Task for initializing GATT service.
 *
 */
class GattInitTask implements Runnable {
    /** Flag indicating if initialization of the GATT service succeed or failed */
    final AtomicBoolean connected;
    final GattCallback connection;
    final BluetoothGatt gatt;
    
    GattInitTask(GattCallback conn, BluetoothGatt gatt, AtomicBoolean conned) {
        this.connection = conn; this.gatt = gatt; this.connected = conned;
    }
    
    @Override
    public void run() {
        // Cleared first, so a chip type other than TI or CSR, or a service the device lacks,
        // leaves gattService null rather than a value from an earlier attempt.
        connection.conn.gattService = null;
        switch(connection.conn.chipType) {
        case TI:
            connection.conn.gattService = gatt.getService(LeConnection.SERVICE_UUIDS[0]);
            break;
        case CSR:
            connection.conn.gattService = gatt.getService(LeConnection.SERVICE_UUIDS[1]);
            break;
        default:
            break;
        }
        
        if(connection.conn.gattService != null) {
            connection.conn.characteristics = new BluetoothGattCharacteristic[8];
            boolean fail = false;
            switch(connection.conn.chipType) {
            case TI:
                // Each slot is looked up even after a miss, so every missing index gets logged; a
                // single missing characteristic among the eight marks the init as failed.
                for(int i=0; i<connection.conn.characteristics.length; ++i) {
                    connection.conn.characteristics[i] = connection.conn.gattService.getCharacteristic(LeConnection.pieceUuid(i));
                    if(connection.conn.characteristics[i] == null) {
                        fail = true;
                        Log.e(LeConnection.TAG, "IOChar init failed: " + i);
                    }
                }
                connected.set(!fail);
                break;
            case CSR:
                // CSR uses only slot 0, trying serviceUuid(0) and then serviceUuid(1); slots 1 to
                // 7 stay null.
                connection.conn.characteristics[0] = connection.conn.gattService.getCharacteristic(LeConnection.serviceUuid(0));
                if(connection.conn.characteristics[0] == null) 
                    connection.conn.characteristics[0] = connection.conn.gattService.getCharacteristic(LeConnection.serviceUuid(1));
                    
                if(connection.conn.characteristics[0] == null) {
                    Log.w(LeConnection.TAG, "CSR open characteristic failed!");
                    connected.set(false);
                }
                else {
                    Log.i(LeConnection.TAG, "CSR open characteristic succeed!");
                    // Can enable receive (notification) now.
                    if(gatt.setCharacteristicNotification(connection.conn.characteristics[0], true)) {
                        Log.i(LeConnection.TAG, "CSR enable notification of char succ(descriptor needed still)!");
                        
                        // Enable notification descriptor also.
                        boolean enabled = false;
                        final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                        BluetoothGattDescriptor descriptor = connection.conn.characteristics[0].getDescriptor(CCCD);
                        if(descriptor != null && descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                            if(gatt.writeDescriptor(descriptor)) {
                                Log.i(LeConnection.TAG, "CSR enable notification descriptor succ!");
                                enabled = true;
                            }
                        }
                        
                        if(!enabled)
                            Log.w(LeConnection.TAG, "CSR enable notification descriptor failed!"
                                    + " NO receive channel for this device...");
                    }
                    else {
                        Log.e(LeConnection.TAG, "CSR enable notification char failed!"
                                + " NO receive channel for this device...");
                    }
                    // Set even when notifications could not be enabled, so the device counts as
                    // connected although, as the logs say, it has no receive channel.
                    connected.set(true);
                }
                break;
            default:
                break;
            }
        }
        else {
            // The connected flag is left untouched here and keeps whatever value it had before.
            Log.e(LeConnection.TAG, "LEConn getService failed, returns null! type:" + connection.conn.chipType);
        }
        
        Log.i(LeConnection.TAG, "Init LE conn " + (connected.get() ? "succ:" : "failed:") + connection.conn.getAddress());
    }
}
