/*
 * Forwards each successful read (status 0 with a non-null packet) to the device's slaveListener as
 * a message from the packet's own address; failed or empty reads are dropped without logging.
 */
package com.ws.up.frame.devices;

import com.ws.up.base.comm.CommChannel;
import com.ws.up.base.packet.Packet;

class DeviceMsgReceiver extends CommChannel.ResultCallback
{
    final BaseDevice device;

    DeviceMsgReceiver( BaseDevice _cntxt )
    {
        device      = _cntxt;
    }

    @Override
    public void onRead(Packet result, int status )
    {
        if( status == 0 && result != null)
        {
            device.slaveListener.onMessage( result.address, result );
        }
    }
}
