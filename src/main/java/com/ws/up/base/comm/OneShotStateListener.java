/*
 * Runs its callback the first time the connection reports new state 4, then removes itself from
 * that connection's dispatcher so that later changes to 4 do not run it again. Every other state
 * is ignored.
 */
package com.ws.up.base.comm;

/**
 * Ble one-shot state listener
 */
class OneShotStateListener extends CommChannel.CommListener
{
    final BleManager manager;
    final Runnable callback;
    final LeConnection connection;

    OneShotStateListener(BleManager mgr, Runnable cb, LeConnection conn) {
        manager = mgr;
        callback = cb;
        connection = conn;
    }

    @Override
    public void onStateChanged(CommAddr address, int newStatus, int oldStatus) {
        if (newStatus == 4) {
            callback.run();
            connection.dispatcher.remove(this);
        }
    }
}
