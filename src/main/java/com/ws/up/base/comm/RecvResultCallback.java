/*
 * Dispatcher callback that UdpConnection.read posts after a blocking read succeeds; it hands the
 * decoded packet to each CommListener it is dispatched to, tagged with the owner's address.
 */
package com.ws.up.base.comm;

import com.ws.up.base.packet.Packet;
import com.ws.utils.CallbackDispatcher;

class RecvResultCallback implements CallbackDispatcher.Callback {
    final UdpConnection owner;
    final Packet data;
    
    RecvResultCallback(UdpConnection owner, Packet data) {
        this.owner = owner; this.data = data;
    }
    
    public void deliver(CommChannel.CommListener l) {
        l.onMessage(owner.address, data);
    }
    
    @Override
    public void dispatch(Object output) {
        // Casts the dispatcher's untyped argument; an object that is not a CommListener throws
        // ClassCastException.
        deliver((CommChannel.CommListener) output);
    }
}
