/*
 * Passes its two ints in order to onStatusChanged on each server listener, the first as the new
 * status and the second as the old one.
 */
package com.ws.up.base.comm;

import com.ws.utils.CallbackDispatcher;

/**
 * Status dispatch notifier
 */
class IntPairNotifier implements CallbackDispatcher.Callback<CommServer.CommServerListener>
{
    final BleManager manager;
    final int firstArg, secondArg;

    IntPairNotifier(BleManager mgr, int arg1, int arg2) {
        manager = mgr;
        firstArg = arg1;
        secondArg = arg2;
    }

    @Override
    public void dispatch(CommServer.CommServerListener listener) {
        listener.onStatusChanged(firstArg, secondArg);
    }
}
