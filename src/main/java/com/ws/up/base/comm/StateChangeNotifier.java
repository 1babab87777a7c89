/*
 * Carries one state change from CommChannel.setState to each listener. It passes the channel's
 * address, which getAddress creates on first use, together with the new and old state.
 */
package com.ws.up.base.comm;

import com.ws.utils.CallbackDispatcher;

/**
 * Send status change notice to all listeners
 */
class StateChangeNotifier implements CallbackDispatcher.Callback<CommChannel.CommListener>
{
    final CommChannel owner;
    final int newState, oldState;

    StateChangeNotifier(CommChannel conn, int state, int old) {
        owner = conn;
        newState = state;
        oldState = old;
    }

    @Override
    public void dispatch(CommChannel.CommListener obj) {
        obj.onStateChanged(owner.getAddress(), newState, oldState);
    }
}
