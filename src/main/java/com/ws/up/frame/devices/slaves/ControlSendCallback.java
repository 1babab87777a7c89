/*
 * Receive callback for a control send to a StandardSlave. A zero error code reports 0 to the
 * optional ActResult and logs the slave's name and address. Any other code is converted with
 * ActResult.mapResult before it is reported.
 */
package com.ws.up.frame.devices.slaves;

import android.util.Log;

import com.ws.up.base.codec.BasePacket;
import com.ws.up.base.codec.BufferProcessor;
import com.ws.up.frame.devices.BaseDevice;

class ControlSendCallback extends BaseDevice.RecvCallback {
    final StandardSlave slave;
    final StandardSlave.ActResult callback;

    ControlSendCallback(StandardSlave slave, StandardSlave.ActResult callback) {
        this.slave = slave;
        this.callback = callback;
    }

    @Override
    public void onRecv(BasePacket.FramedPacket request, BufferProcessor buffer, int ec) {
        if(ec == 0){
            if (null != callback) {
                callback.onResult(0);
            }
            // Only successful sends are logged here. Failures reach the caller solely through the
            // callback.
            Log.i(StandardSlave.logTag, "SendControl " + (ec == 0 ? "succ: " : "failed:") + slave.getName() + ", " + slave.getCommAddr());
        } else {
            if (null != callback) {
                callback.onResult(StandardSlave.ActResult.mapResult(ec));
            }
        }
    }
}
