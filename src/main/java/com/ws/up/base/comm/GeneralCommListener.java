/*
 * Bridges server events to a GeneralConnManager. Status changes go straight to
 * handleBluetoothState, while connect and disconnect events are reposted to the manager's own
 * listeners through ConnectedNotifier and DisconnectedNotifier.
 */
package com.ws.up.base.comm;

/**
 * Communication state listener
 */
class GeneralCommListener extends CommServer.CommServerListener
{
    final GeneralConnManager manager;

    GeneralCommListener(GeneralConnManager manager) {
        this.manager = manager;
    }

    @Override
    public void onStatusChanged(int status, int oldStatus) {
        manager.handleBluetoothState(status);
    }

    @Override
    public void onConnected(CommAddr addr) {
        manager.listeners.post(new ConnectedNotifier(this, addr));
    }

    @Override
    public void onDisconnected(CommAddr addr) {
        manager.listeners.post(new DisconnectedNotifier(this, addr));
    }
}
