/*
 * Calls onConnected with the stored address on each GeneralConnManager listener.
 * GeneralCommListener posts it when the server reports a connection.
 */
package com.ws.up.base.comm;

import com.ws.utils.CallbackDispatcher;

/**
 * Forwards a connect notice to the manager's listeners
 */
class ConnectedNotifier implements CallbackDispatcher.Callback<CommServer.CommServerListener>
{
    final GeneralCommListener owner;
    final CommAddr addr;

    ConnectedNotifier(GeneralCommListener owner, CommAddr address) {
        this.owner = owner;
        addr = address;
    }

    @Override
    public void dispatch(CommServer.CommServerListener obj) {
        obj.onConnected(addr);
    }
}
