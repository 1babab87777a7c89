package com.ws.up.base.comm;

import com.ws.utils.BufferPool;

/**
 * Wakes the port's pump on queue events
 */
class PortWakeListener extends BufferPool.BufferListener
{
    final AsyncIoPort port;

    PortWakeListener(AsyncIoPort port) {
        this.port = port;
    }

    /**
     * A newly queued message starts the port when it is idle.
     */
    @Override
    public void onAdded(Object obj) {
        port.pump();
    }

    /**
     * Runs pump directly on the thread that evicted the message.
     */
    @Override
    public void onEvicted(Object obj) {
        port.pump();
    }
}
