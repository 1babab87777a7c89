/*
 * Drives device synchronization from id state changes: state 0 makes sure the device's channel is
 * connected and clears the device's inited flag once it is, state 1 requests manufactory infos and
 * state 2 requests authentication infos. States 3 to 5 need no action here.
 */
package com.ws.up.frame.devices;

import com.ws.up.base.comm.CommChannel;
import com.ws.up.frame.CoreData;

class DeviceStateHandler extends IdStatMachine.StateListener
{
    final BaseDevice device;

    DeviceStateHandler( BaseDevice _cntxt )
    {
        device      = _cntxt;
    }

    @Override
    public void onStateChanged( int stateNew )
    {
        CommChannel channel = null;
        switch( stateNew )
        {
            case 0:
                // check channel connection, state 4 is connected
                channel = CoreData.getInstance().connManager.getConnectionInfo( device.getCommAddr( ));
                if( channel != null )
                {
                    if( channel.getState() == 4 )
                    {
                        // Breaking here leaves the switch directly, so an already connected
                        // channel is never asked to connect again.
                        device.idMachine.setInitedFlag( false );
                        break;
                    } else {
                        // The result of connect() is ignored; the state is read again after
                        // the call.
                        channel.connect( );
                        if( channel.getState() == 4 )
                        {
                            device.idMachine.setInitedFlag( false );
                        }
                    }
                }
                break;
            case 1:
                // call sync status
                device.syncManufactoryInfos( );
                break;
            case 2:
                // call authentication
                device.syncAuthInfos( );
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
        }
    }
}
