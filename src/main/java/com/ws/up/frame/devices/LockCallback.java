/*
 * Handles the reply to a lock or unlock command. Only a zero stat stores the requested state in
 * the controller and clears the id machine's auth-request flag; any other stat leaves both
 * unchanged and only logs.
 */
package com.ws.up.frame.devices;

import android.util.Log;

import com.ws.up.base.codec.BasePacket;
import com.ws.up.base.codec.BufferProcessor;

class LockCallback extends BaseDevice.RecvCallback {

    final BaseDevice.LockController state;
    final boolean locked;

    LockCallback(BaseDevice.LockController lockController, boolean locked) {
        this.state = lockController;
        this.locked = locked;
    }

    @Override
    public void onRecv(BasePacket.FramedPacket frame, BufferProcessor reader, int stat) {
        if (stat == 0) {
            state.locked = locked;
            state.device.idMachine.setAuthReq(false);
        }

        Log.i(BaseDevice.TAG, (locked ? "Lock " : "Unlock ") + state.device.describe() + (stat == 0 ? " succ!" : " failed..."));


    }

}
