/*
 * Reacts to a device's channel events: when the channel reports state 4 it schedules a
 * SyncDataTask one second later to start synchronizing the device, and when it reports state 6 it
 * clears the device's sync stamps. Incoming packets are decoded as framed packets using the
 * device's protocol version. Their sequence number is then looked up in the device's
 * pendingSessions map, which SessionTimeoutTask also drains, so whichever of the two removes a
 * session first is the one that handles it.
 */
package com.ws.up.frame.devices;

import android.util.Log;

import com.ws.up.base.codec.BasePacket;
import com.ws.up.base.codec.BufferProcessor;
import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.comm.CommChannel;
import com.ws.up.base.packet.Packet;
import com.ws.utils.ByteUtil;
import com.ws.utils.TaskPool;

import java.util.Locale;

class DeviceConnListener extends CommChannel.CommListener
{
    final BaseDevice device;

    DeviceConnListener( BaseDevice _cntxt )
    {
        device = _cntxt;
    }

    @Override
    public void onStateChanged(CommAddr address, int stateNew, int stateOld )
    {
        switch( stateNew )
        {
            case 4:
                // start to sync data
                Log.i( BaseDevice.TAG,"Online: "+device.getName( )+"("+address+"), start to synchronize data..." );
                // The task runs on the TaskPool queue rather than on the caller's thread, and it
                // reaches the device through this listener.
                TaskPool.getQueue().postDelayed( new SyncDataTask( this), 1000L);
                break;
            case 6:
                // clear all data
                Log.i( BaseDevice.TAG,"Offline: "+device.getName( )+"("+address+"), start to clear data..." );
                device.resetSyncStamps( );
                break;
            default:
                break;
        }
    }
    @SuppressWarnings("unchecked")
    @Override
    public void onMessage(CommAddr address, Packet packet )
    {
        // Null or empty packets are only logged and touch no session.
        if( packet != null && packet.length > 0 )
        {
            BasePacket.FramedPacket obj = new BasePacket.FramedPacket();
            obj.setVersion( device.getProtocolVersion( ) );
            BufferProcessor bp = packet.toProcessor( );
            bp.readFrom( (BasePacket)null );
            bp.readFrom( obj );

            // remove pending session
            BaseDevice.PendingSession ps = null;
            synchronized( device.pendingSessions )
            {
                // Removing the entry under the map's lock claims the session, so the timeout task
                // can no longer report it.
                ps = (BaseDevice.PendingSession)device.pendingSessions.remove( ByteUtil.toUnsigned(obj.seq) );
            }
            if( ps != null )
            {
                Log.d( BaseDevice.TAG, "Received message("+address+"): "+packet );
                // The reply replaces the stored request, and the callback gets it with status 0;
                // unlike the timeout path, this call runs outside the lock.
                ps.request = packet;
                if( ps.callback != null )
                    ps.callback.onRead( ps.request, 0 );
            } else
                Log.w( BaseDevice.TAG, "Ignored a message with no sess("
                                +"sess: "+String.format( Locale.getDefault(),"0x%04X / %d", ByteUtil.toUnsigned(obj.seq),ByteUtil.toUnsigned(obj.seq))+"): "+packet );

        } else
            Log.d( BaseDevice.TAG, "Received message("+address+"): "+packet );
    }
}
