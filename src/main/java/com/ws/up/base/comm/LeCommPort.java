/*
 * Listener that joins a LeConnection to its send and receive channels and logs under
 * LeConnection's tag.
 */
package com.ws.up.base.comm;

class LeCommPort extends AsyncIoPort.IoResultListener {

    final LeConnection conn;

    LeCommPort(LeConnection c, AsyncIoPort send, AsyncIoPort recv) {
        super(send, recv);
        conn = c;
    }

    @Override
    protected String getTag() {
        return LeConnection.TAG;
    }

}
