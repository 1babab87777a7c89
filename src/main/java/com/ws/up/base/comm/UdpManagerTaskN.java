/*
 * Runnable that calls UdpManager.checkConnection() on the manager it was created with, so the
 * check can run as a posted task.
 */
package com.ws.up.base.comm;

final class UdpManagerTaskN implements Runnable {
    private final UdpManager manager;

    private UdpManagerTaskN(UdpManager manager) {
        this.manager = manager;
    }

    public static Runnable create(UdpManager manager) {
        return new UdpManagerTaskN(manager);
    }

    @Override
    public void run() {
        manager.checkConnection();
    }
}
