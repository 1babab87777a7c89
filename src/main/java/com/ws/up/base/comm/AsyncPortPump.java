/*
 * Wraps AsyncIoPort.pump in a Runnable so that onIoResult can post the next pump to a task queue
 * instead of calling it directly.
 */
package com.ws.up.base.comm;

/**
 * Runs the port's pump
 */
final class AsyncPortPump implements Runnable
{
    private final AsyncIoPort port;
    private AsyncPortPump(AsyncIoPort port) {
        this.port = port;
    }

    public static Runnable create(AsyncIoPort port) {
        return new AsyncPortPump(port);
    }

    @Override
    public void run() {
        port.pump();
    }
}
