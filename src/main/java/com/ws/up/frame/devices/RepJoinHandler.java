/*
 * Handles the reply to a join request. A successful reply whose decoded UniId is valid marks sync
 * stamp 5 as synced and moves on to syncing role infos; a failure status or an invalid id is only
 * logged and leaves the stamp unchanged.
 */
package com.ws.up.frame.devices;

import android.util.Log;

import com.ws.up.base.codec.BasePacket;
import com.ws.up.base.codec.BufferProcessor;

class RepJoinHandler extends BaseDevice.RecvCallback
{
    final BaseDevice device;

    RepJoinHandler( BaseDevice _cntxt )
    {
        device = _cntxt;
    }

    @Override
    public void onRecv(BasePacket.FramedPacket result, BufferProcessor processor, int protStat)
    {
        if( protStat == 0)
        {
            BasePacket.UniIdPacket uidObj = new BasePacket.UniIdPacket();
            // The version is set before decoding, so the body is read for the device's protocol
            // version.
            uidObj.setVersion( device.getProtocolVersion() );
            uidObj.decodeBody(processor);
            if( uidObj.uid.isValid())
            {
                device.syncStamps[5].markSynced();
                device.syncRoleInfos();
            } else
                Log.w( BaseDevice.TAG, "Rep join failed: id: "+device.getId( ) );
        } else
            Log.i( BaseDevice.TAG, "Rep join failed: "+protStat );
    }
}
