/*
 * Handles the reply to a lock-state query for the device behind a LockController. On success it
 * decodes the reply's typed value and sets locked when that value is 1, copies the result into the
 * id machine's auth-request flag, and marks sync stamp 4 as synced. On failure it only marks stamp
 * 4 failed, so locked keeps its previous value and the log shows that value.
 */
package com.ws.up.frame.devices;

import android.util.Log;

import com.ws.up.base.codec.BasePacket;
import com.ws.up.base.codec.BufferProcessor;

class GetLockCallback extends BaseDevice.RecvCallback {

    final BaseDevice.LockController lockState;

    GetLockCallback(BaseDevice.LockController lockController) {
        this.lockState = lockController;
    }

    @Override
    public void onRecv(BasePacket.FramedPacket frame, BufferProcessor reader, int stat) {
        if (stat == 0) {
            // get lock state
            BasePacket.WrapperPacket.TypedKind wrapper = new BasePacket.WrapperPacket.TypedKind();
            wrapper.decodeBody(reader);
            lockState.locked = (wrapper.value == 1);
            // set req-flag
            lockState.device.idMachine.setAuthReq(lockState.locked);
            // set time
            lockState.device.syncStamps[4].markSynced();
        } else {
            // set flag
            lockState.device.syncStamps[4].markFailed();
        }
        Log.i(BaseDevice.TAG, "GetLock( " + (lockState.locked ? "locked" : "unlock") + " ) " + lockState.device.describe() + (stat == 0 ? " succ!" : " failed..."));
    }

}
