package com.ws.up.base.comm;

import com.ws.utils.CallbackDispatcher;

/**
 * Rssi change notice; listeners get no call for it.
 */
class RssiChangeNotifier implements CallbackDispatcher.Callback<CommChannel.CommListener>
{
    final CommChannel owner;

    RssiChangeNotifier(CommChannel conn) {
        owner = conn;
    }

    /**
     * Does nothing, so an RSSI change calls no listener method.
     */
    @Override
    public void dispatch(CommChannel.CommListener obj) {
    }
}
