package com.ws.up.base.comm;

import com.ws.utils.CallbackDispatcher;

/**
 * Dispatcher callback that reports addr through onConnected to each CommServerListener. Other
 * output types throw ClassCastException.
 */
class AddrNotifierW implements CallbackDispatcher.Callback {
    final UdpManager manager;
    final CommAddr addr;
    
    AddrNotifierW(UdpManager manager, CommAddr addr) {
        this.manager = manager; this.addr = addr;
    }
    
    public void dispatch(CommServer.CommServerListener l) {
        l.onConnected(addr);
    }
    
    @Override
    public void dispatch(Object output) {
        dispatch((CommServer.CommServerListener) output);
    }
}
