/*
 * Runnable that stops the BleManager's scan whenever it is run.
 */
package com.ws.up.base.comm;

class BleManagerTask implements Runnable {
    final BleManager manager;
    
    BleManagerTask(BleManager m) { manager = m; }
    
    @Override
    public void run() {
        manager.stopScan();
    }
}
