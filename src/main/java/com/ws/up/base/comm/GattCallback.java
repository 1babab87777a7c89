/*
 * Receives Android GATT events for one LeConnection and turns them into link-state changes and
 * piece-level progress for its LeIoPort. Connection events move the connection through its
 * numbered states. Service discovery runs the init task. Completed reads, writes and CSR
 * notifications call onPieceSent or onPieceReceived, which start the next piece. Failed reads,
 * writes, connection changes and discoveries all go through handleError, which counts failures and
 * tears the GATT link down on every tenth, and failed reads and writes are then reissued on the
 * same characteristic.
 */
package com.ws.up.base.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.utils.ByteUtils;
import com.ws.utils.TaskPool;

import java.util.concurrent.atomic.AtomicBoolean;

class GattCallback extends BluetoothGattCallback {

    /**
     * Connection whose state, chip type, characteristics and send port the callbacks read or
     * change.
     */
    final LeConnection conn;
    /**
     * Counts failures since construction and is never cleared, so the reset below fires on the
     * 10th, 20th, 30th failure and so on.
     */
    private int errorCount = 0;

    GattCallback(LeConnection c) {
        super();
        conn = c;
    }

    /**
     * Returns true on every path, so callers that retry on true always reissue the failed read or
     * write.
     */
    private final boolean handleError(int status) {

        errorCount ++;

        if (errorCount % 10 == 0) {

            if (SysConfig.enableAutoClearReconnLe) {
                switch (status) {

                    // Only status 257 with auto-clear enabled restarts the adapter: it is disabled
                    // now, and AdapterEnableTask re-enables it 3000 ms later from the task queue.
                    case 257:

                        BluetoothAdapter adapter = ((BluetoothManager) CoreData.application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                        Log.w(LeConnection.TAG, "Start to restart Bluetooth! About 3 seconds.");
                        adapter.disable();
                        TaskPool.getQueue().postDelayed(new AdapterEnableTask(this, adapter), 3000L);
                        break;

                    default:
                        break;
                }
            }

            Log.w(LeConnection.TAG, "LEConn errors for 10 times, clear and reset: " + this);
            // The final resetGatt leaves the state at 1, so the next ensureConnected or checkAlive
            // starts init again.
            conn.resetGatt();
            conn.setState(2);
            conn.resetGatt();
        }

        return true;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic character) {
        Log.i(LeConnection.TAG, "Notify data: " + ByteUtils.format(character.getValue()));
        // CSR data arrives by notification on a single characteristic, and its first byte is a
        // header in the format writePiece builds.
        if (conn.chipType == LeConnection.ChipType.CSR) {
            byte[] value = character.getValue();

            if (value != null && value.length >= 2) {
                boolean authorized = false;
                int headByte = value[0] & 0xFF;
                // Any head byte from 0xE0 to 0xFF passes. The low nibble is the piece index, and a
                // high nibble of 0xF marks the last piece, which makes onPieceReceived deliver at
                // once. Example: 0xF2 gives piece 2, final, and 0xE1 gives piece 1 with more to
                // come.
                if ((headByte & 0xF0) == 0xF0 || (headByte & 0xE0) == 0xE0) {
                    authorized = (headByte & 0xF0) == 0xF0;
                    conn.sendPort.onPieceReceived(headByte & 0x0F, authorized);
                }
            }
        } else {
            Log.w(LeConnection.TAG, "IGNORED Enable TI ble's notify char success: " + this);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.i(LeConnection.TAG, "Read data " + (status == BluetoothGatt.GATT_SUCCESS ? "succ(" : "failed(:") + conn.indexOf(characteristic) + " / " + status + "): " + (characteristic.getValue() == null ? "null" : ByteUtils.format(characteristic.getValue())));

        if (status == BluetoothGatt.GATT_SUCCESS) {
            switch (conn.chipType) {
                // TI read characteristics sit in slots 4 to 7, so subtracting 4 gives the piece
                // index. An unknown characteristic maps to 8 - 4 = 4, which getReadChar rejects.
                case TI:
                    conn.sendPort.onPieceReceived(conn.indexOf(characteristic) - 4, false);
                    break;
                // CSR pieces come by notification, so a completed read is not assembled here.
                case CSR:
                    break;
                default:
                    break;
            }
        } else {
            // On failure the same characteristic is read again once the error has been counted.
            if (handleError(status)) {
                gatt.readCharacteristic(characteristic);
            }
        }

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic character, int status) {
        Log.i(LeConnection.TAG, "Write data " + (status == BluetoothGatt.GATT_SUCCESS ? "succ(" : "failed(") + "CHAR " + conn.indexOf(character) + " / " + status + "): " + ByteUtils.format(character.getValue()));

        if (status == BluetoothGatt.GATT_SUCCESS) {
            switch (conn.chipType) {

                case TI:
                    int index = conn.indexOf(character);
                    // indexOf returns the array length for a characteristic not in the current
                    // array, for example one left from before resetGatt.
                    if (index != conn.characteristics.length) {
                        // The raw slot index is passed, and onPieceSent turns it back into a piece
                        // index for TI.
                        conn.sendPort.onPieceSent(index + 0);
                    } else {
                        Log.w(LeConnection.TAG, "Ignored a char written, because char index not valid: " + this);
                    }
                    break;

                case CSR:
                    // All CSR pieces share slot 0, so the slot cannot identify the piece; -1 tells
                    // onPieceSent to use its own current piece index.
                    conn.sendPort.onPieceSent(-1);
                    break;

                default :
                    break;
            }
        } else {
            if (handleError(status)) {
                gatt.writeCharacteristic(character);
            }
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        Log.i(LeConnection.TAG, "Conn changed " + (status == BluetoothGatt.GATT_SUCCESS ? "succ(" : "failed(") + status + "): " + newState);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Link not set up yet: discover services first.
            if (conn.getState() == 1 || conn.getState() == 2) {
                // newState follows the BluetoothProfile values: 0 disconnected, 1 connecting, 2
                // connected, 3 disconnecting. Returning early here leaves the connection state
                // unchanged.
                if (newState == 2) {

                    boolean st = gatt.discoverServices();

                    Log.i(LeConnection.TAG, (st ? "Discovering " : "Failed to discover ") + "GattService from: " + gatt.getDevice().toString());

                    return;
                }
            }

            switch (newState) {

                case 2:
                    // Outside states 1 and 2 a connect counts as complete: the state becomes 4,
                    // activity is marked and a ServiceStopper is posted to the task queue.
                    conn.setState(4);
                    conn.markActive();
                    TaskPool.getQueue().post(new ServiceStopper(this));
                    break;

                case 3:
                    conn.setState(5);
                    break;

                case 0:
                    // resetGatt sets the state to 1 right after 6, so the next ensureConnected
                    // calls init rather than connect.
                    conn.setState(6);
                    conn.resetGatt();
                    break;

                case 1:
                    conn.setState(3);
                    break;

                default:
                    break;
            }
        } else {
            // A failed status change is only counted; the connection state is not updated.
            handleError(status);
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.i(LeConnection.TAG, "onDescriptorRead " + (status == BluetoothGatt.GATT_SUCCESS ? "succ(" : "failed(") + status + ")");
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.i(LeConnection.TAG, "onDescriptorWrite " + (status == BluetoothGatt.GATT_SUCCESS ? "succ(" : "failed(") + status + ")");
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        Log.i(LeConnection.TAG, "onReadRemoteRssi " + (status == BluetoothGatt.GATT_SUCCESS ? "succ(" : "failed(") + status + ")");
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        Log.i(LeConnection.TAG, "onReliableWriteCompleted " + (status == BluetoothGatt.GATT_SUCCESS ? "succ(" : "failed(") + status + ")");
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        Log.i(LeConnection.TAG, "onServicesDiscovered " + (status == BluetoothGatt.GATT_SUCCESS ? "succ(" : "failed(")  + status + ")");

        if (status != BluetoothGatt.GATT_SUCCESS) {
            // Putting the state back to 2 before counting the error lets a later successful
            // discovery pass the state check below.
            conn.setState(2);
            handleError(status);

        } else if (conn.getState() != 2 && conn.getState() != 1) {
            Log.i(LeConnection.TAG, "Init LE conn skiped because of not fittable status: " + conn.getState());

        } else {

            // GattInitTask reports its outcome through this flag, and the same flag is handed to
            // GattConnResultTask and GattInitRunner.
            final AtomicBoolean success = new AtomicBoolean(false);
            Runnable doInit = new GattInitTask(this, gatt, success);
            Runnable onInited = new GattConnResultTask(this, success, gatt);

            // The first init attempt runs synchronously on the callback thread. Only when it fails
            // is GattInitRunner posted to the task queue; otherwise the result task runs at once.
            doInit.run();
            if (!success.get()) {
                TaskPool.getQueue().post(new GattInitRunner(this, success, doInit , onInited));
            } else {
                onInited.run();
            }
        }
    }
}
