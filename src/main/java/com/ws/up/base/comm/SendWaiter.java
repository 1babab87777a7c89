/*
 * Send callback that wakes the thread UdpConnection.write parks in wait() on this object.
 */
package com.ws.up.base.comm;

class SendWaiter implements UdpManager.SendRequest.SendCallback{
    final UdpConnection owner;
    SendWaiter(UdpConnection conn) { owner = conn; }
    
    @Override
    public void onSent() {
        // The monitor is needed because notify() may only be called by a thread that holds the
        // lock.
        synchronized(this) { this.notify(); }
    }
}
