package com.ws.up.base.comm;

import com.ws.utils.BufferPool;

/**
 * Wakes the port's pump on queue events
 */
class PortWakeListener extends BufferPool.BufferListener<CommChannel.PendingMessage>
{
    final AsyncIoPort port;

    PortWakeListener(AsyncIoPort port) {
        this.port = port;
    }

    /**
     * Runs pump directly on the thread that evicted the message.
     */
    @Override
    public void onEvicted(CommChannel.PendingMessage obj) {
        port.pump();
    }
}
