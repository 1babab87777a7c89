/*
 * Defers a state change for one slave. When run, it passes the slave and state stored at creation
 * to DeviceListAdapter.setSlaveState, so the call can be queued and made later.
 */
package com.ws.up.socket;

import com.ws.up.frame.devices.slaves.StandardSlave;

final class SlaveRunnable implements Runnable {

    private SlaveRunnable(StandardSlave slave, int state) {
        mSlave = slave;
        mState = state;
    }

    public static Runnable create(StandardSlave slave, int state) {
        return new SlaveRunnable(slave, state);
    }

    @Override public void run() {
        DeviceListAdapter.setSlaveState(mSlave, mState);
    }

    private final StandardSlave mSlave;
    private final int mState;
}
