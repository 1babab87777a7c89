/*
 * Runnable posted by DeviceConnListener that starts synchronization of that listener's device.
 */
package com.ws.up.frame.devices;

class SyncDataTask implements Runnable
{
    final DeviceConnListener owner;
    SyncDataTask( DeviceConnListener _owner )
    {
        owner = _owner;
    }

    @Override
    public void run()
    {
        owner.device.startSync( );
    }
}
