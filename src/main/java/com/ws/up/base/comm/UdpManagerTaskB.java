/*
 * Runnable that calls UdpManager.stopScan() on the manager it was created with, so the call can be
 * posted as a task.
 */
package com.ws.up.base.comm;

final class UdpManagerTaskB implements Runnable {
    private final UdpManager manager;

    private UdpManagerTaskB(UdpManager manager) {
        this.manager = manager;
    }

    public static Runnable create(UdpManager manager) {
        return new UdpManagerTaskB(manager);
    }

    @Override
    public void run() {
        manager.stopScan();
    }
}
