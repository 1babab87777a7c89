/*
 * Runnable that calls UdpManager.resolveRelayServer() on the manager it was created with, so the
 * lookup can run as a posted task.
 */
package com.ws.up.base.comm;

final class UdpManagerTaskL implements Runnable {
    private final UdpManager manager;

    private UdpManagerTaskL(UdpManager manager) {
        this.manager = manager;
    }

    public static Runnable create(UdpManager manager) {
        return new UdpManagerTaskL(manager);
    }

    @Override
    public void run() {
        manager.resolveRelayServer();
    }
}
