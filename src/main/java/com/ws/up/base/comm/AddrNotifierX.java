/*
 * Callback for a CallbackDispatcher that tells a CommServerListener that addr has connected; it is
 * built with the UdpManager and the address that connected.
 */
package com.ws.up.base.comm;

import com.ws.utils.CallbackDispatcher;

class AddrNotifierX implements CallbackDispatcher.Callback {
    final UdpManager manager;
    final CommAddr addr;
    
    AddrNotifierX(UdpManager manager, CommAddr addr) {
        this.manager = manager; this.addr = addr;
    }
    
    public void dispatch(CommServer.CommServerListener l) {
        l.onConnected(addr);
    }
    
    @Override
    public void dispatch(Object output) {
        // The dispatcher passes an Object, so this casts it; anything that is not a
        // CommServerListener throws ClassCastException.
        dispatch((CommServer.CommServerListener) output);
    }
}
