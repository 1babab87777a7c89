/*
 * Filters Bluetooth LE advertisements by a 16-bit id read at offset 5 of the scan record, and
 * keeps one entry per device in manager.scanDevices. New devices that have no existing connection
 * go on to manager.checkDevice. The scanDevices lock is held across the whole check, add and
 * lookup, so two callbacks cannot add the same device twice; manager.connections is locked only
 * for its own lookup inside it.
 */
package com.ws.up.base.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.ws.up.config.SysConfig;
import com.ws.utils.ByteUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Bluetooth-LE scan callback
 */
class BleScanCallback implements BluetoothAdapter.LeScanCallback
{
    final BleManager manager;

    BleScanCallback(BleManager mgr) {
        manager = mgr;
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        Log.i(BleManager.LOG_TAG, "Scaned a unConnected device(name:" + bluetoothDevice.getName() + ", rssi:" + rssi +
                ", adv:" + ByteUtils.toHex(scanRecord) + "): " + bluetoothDevice);

        ByteBuffer buffer = ByteBuffer.wrap(scanRecord);
        ((Buffer) buffer).position(5);
        short venderId = buffer.getShort();

        LeConnection.ChipType type = LeConnection.ChipType.UNKNOWN;
        switch (venderId) {
            // The cast is needed because the int literal 0xF1FE is above Short.MAX_VALUE; 0x71F3
            // fits without one.
            case (short) 0xF1FE:
                type = LeConnection.ChipType.CSR;
                break;

            case 0x71F3:
                type = LeConnection.ChipType.TI;
                break;

            default:
                // Any other id ends the callback without recording the device.
                Log.i(BleManager.LOG_TAG, "Fileted a unknown device: " + bluetoothDevice + "/" +
                        (scanRecord[5] | (scanRecord[6] << 8)));
                return;
        }

        // Check if scaned this device's event before?
        synchronized (manager.scanDevices) {
            // A match under BleScanResult's equality means this device was already recorded since
            // scanDevices was last cleared.
            if (manager.scanDevices.contains(new BleManager.BleScanResult(bluetoothDevice, rssi, type))) {
                Log.i(BleManager.LOG_TAG, "Scan a device(name:" + bluetoothDevice.getName() +
                        ", rssi:" + rssi + "):  again:" + bluetoothDevice);
                return;
            }

            BleManager.BleScanResult result = new BleManager.BleScanResult(bluetoothDevice, rssi, type);
            manager.scanDevices.add(result);

            Log.i(BleManager.LOG_TAG, "added a device, reachable device type:" + type);

            // Checking if already connected this device at last
            BluetoothDevice dev = result.device;
            Log.i(BleManager.LOG_TAG, "Pre checking a BLE-Device: " + dev);

            CommAddr addr = new CommAddr(dev.getAddress(), result.type == LeConnection.ChipType.TI);
            LeConnection conn = null;

            synchronized (manager.connections) {
                conn = (LeConnection) manager.connections.get(addr);
            }

            // Not connected yet: let the manager handle the scan result
            if (conn == null && SysConfig.showUpdateNotice) {
                manager.checkDevice(result);
            }

            Log.i(BleManager.LOG_TAG, "Added a Reachable low device: " + manager.scanDevices);
        }   // End synchronized
    }
}
