/*
 * Calls onDisconnected with the stored address on each GeneralConnManager listener.
 * GeneralCommListener posts it when the server reports a disconnect.
 */
package com.ws.up.base.comm;

import com.ws.utils.CallbackDispatcher;

/**
 * Forwards a disconnect notice to the manager's listeners
 */
class DisconnectedNotifier implements CallbackDispatcher.Callback<CommServer.CommServerListener>
{
    final GeneralCommListener owner;
    final CommAddr addr;

    DisconnectedNotifier(GeneralCommListener owner, CommAddr address) {
        this.owner = owner;
        addr = address;
    }

    @Override
    public void dispatch(CommServer.CommServerListener obj) {
        obj.onDisconnected(addr);
    }
}
