/*
 * Handles the reply carrying a device's role config. A valid reply sets the device's protocol
 * version from valueA, marks sync stamp 5 as synced, clears the auth request flag and, if the
 * reported id differs from the device's id, joins the device under the reported id. An invalid id
 * starts a plain join and, like a failure status, marks stamp 5 as failed.
 */
package com.ws.up.frame.devices;

import android.util.Log;

import com.ws.up.base.codec.BasePacket;
import com.ws.up.base.codec.BufferProcessor;

class RepRoleHandler extends BaseDevice.RecvCallback
{
    final BaseDevice device;
    RepRoleHandler( BaseDevice _cntxt )
    {
        device = _cntxt;
    }
    @Override
    public void onRecv(BasePacket.FramedPacket result, BufferProcessor processor, int protStat)
    {
        if( protStat == 0)
        {
            BasePacket.ConfigPacket configInfos = new BasePacket.ConfigPacket();
            configInfos.setVersion( device.getProtocolVersion() );
            configInfos.decodeBody(processor);
            if( configInfos.idA.isValid())
            {
                Log.i(BaseDevice.TAG, "Rep role before: id="+device.deviceId+",roleType="+device.roleType+", protocol_ver="+device.config.protocolVersion);

                device.config.protocolVersion = BaseDevice.unsignedShort(configInfos.valueA);

                device.syncStamps[5].markSynced();
                device.idMachine.setAuthReq(false);

                Log.i(BaseDevice.TAG, "Rep role succ: id="+device.deviceId+", roleType="+device.roleType+", protocol_ver="+device.config.protocolVersion);

                // compare the ids
                if( !configInfos.idA.equals( device.getId( ) ) )
                {
                    Log.i(BaseDevice.TAG,"Rep role's id="+configInfos.idA+", not equal to original: "+
                                device.getId( )+
                                ", call JoinDevice().");
                    device.joinDevice( configInfos.idA );
                }

                // Returning here skips the markFailed call at the end, which every other path
                // reaches.
                return;
            } else
                device.joinDevice();
            Log.w( BaseDevice.TAG, "Rep role failed: id="+configInfos.idA+", roleType="+(int)configInfos.mode+", protocol_ver="+(int)configInfos.valueA+", trying to JoinDevice()." );
        } else
            Log.i( BaseDevice.TAG, "Rep role failed, protStat: "+protStat );
        device.syncStamps[5].markFailed();
    }
}
