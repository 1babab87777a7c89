/*
 * Runnable that calls startSync on its device when run, so that synchronization can be scheduled
 * on a queue or a thread.
 */
package com.ws.up.frame.devices;

class DeviceSyncTask implements Runnable
{
    final BaseDevice device;
    DeviceSyncTask( BaseDevice device )
    {
        this.device = device;
    }

    @Override
    public void run()
    {
        device.startSync( );
    }
}
