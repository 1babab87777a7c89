package com.ws.up.base.comm;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows the Bluetooth adapter state: on gives the manager status OK, turning off or off drops
 * the connections and gives status NOT_ENABLED.
 */
class BleStateReceiver extends BroadcastReceiver {
    final BleManager manager;

    BleStateReceiver(BleManager m) {
        this.manager = m;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            case BluetoothAdapter.STATE_ON:
                manager.setStatus(BleManager.E_BLE_MANGER_STATUS_OK);
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
            case BluetoothAdapter.STATE_OFF:
                manager.disconnectAll();
                manager.setStatus(BleManager.E_BLE_MANGER_STATUS_NOT_ENABLED);
                break;
            default:
                break;
        }
    }
}
