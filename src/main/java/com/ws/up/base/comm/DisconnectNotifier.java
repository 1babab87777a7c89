/*
 * Calls onDisconnected with the stored address on each CommServerListener the dispatcher hands it.
 */
package com.ws.up.base.comm;

import com.ws.utils.CallbackDispatcher;

/**
 * Disconnect dispatch notifier
 */
class DisconnectNotifier implements CallbackDispatcher.Callback<CommServer.CommServerListener>
{
    final BleManager manager;
    final CommAddr addr;

    DisconnectNotifier(BleManager mgr, CommAddr address) {
        manager = mgr;
        addr = address;
    }

    @Override
    public void dispatch(CommServer.CommServerListener l) {
        l.onDisconnected(addr);
    }
}
