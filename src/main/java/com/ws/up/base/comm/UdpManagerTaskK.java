/*
 * Runnable that calls UdpManager.scanDevices() on the manager it was created with, so the scan can
 * be posted as a task.
 */
package com.ws.up.base.comm;

final class UdpManagerTaskK implements Runnable {
    private final UdpManager manager;

    private UdpManagerTaskK(UdpManager manager) {
        this.manager = manager;
    }

    public static Runnable create(UdpManager manager) {
        return new UdpManagerTaskK(manager);
    }

    @Override
    public void run() {
        manager.scanDevices();
    }
}
