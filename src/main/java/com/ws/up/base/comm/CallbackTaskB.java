/*
 * Runnable that calls completeSend() on a LeIoPort, so the send can be completed from a posted
 * task.
 */
package com.ws.up.base.comm;

final class CallbackTaskB implements Runnable {
    private final LeConnection.LeIoPort target;

    private CallbackTaskB(LeConnection.LeIoPort target) {
        this.target = target;
    }

    /**
     * The constructor is private, so instances are made only through this factory.
     */
    public static Runnable create(LeConnection.LeIoPort target) {
        return new CallbackTaskB(target);
    }

    @Override
    public void run() {
        target.completeSend();
    }
}
