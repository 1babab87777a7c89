/*
 * Runnable that calls UdpManager.restart(); WifiStateReceiver posts it to the TaskPool when Wi-Fi
 * connects.
 */
package com.ws.up.base.comm;

final class UdpManagerTaskA implements Runnable {
    private final UdpManager manager;

    private UdpManagerTaskA(UdpManager manager) {
        this.manager = manager;
    }

    /**
     * The private constructor makes this factory the only way to build one.
     */
    public static Runnable create(UdpManager manager) {
        return new UdpManagerTaskA(manager);
    }

    @Override
    public void run() {
        manager.restart();
    }
}
