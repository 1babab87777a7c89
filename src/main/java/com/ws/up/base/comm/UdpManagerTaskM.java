/*
 * Runnable that calls UdpManager.initWifiManager() on the manager it was created with, so the
 * setup can run as a posted task.
 */
package com.ws.up.base.comm;

final class UdpManagerTaskM implements Runnable {
    private final UdpManager manager;

    private UdpManagerTaskM(UdpManager manager) {
        this.manager = manager;
    }

    public static Runnable create(UdpManager manager) {
        return new UdpManagerTaskM(manager);
    }

    @Override
    public void run() {
        manager.initWifiManager();
    }
}
