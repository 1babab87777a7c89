/*
 * Stops smart-link provisioning if it is running. Clearing the flag atomically makes extra or
 * repeated stop posts do nothing.
 */
package com.ws.sdk.impl;

import android.util.Log;

class SmartLinkStopTask implements Runnable {
    final SmartLinkScanner scanner;
    SmartLinkStopTask(SmartLinkScanner scanner){
        this.scanner = scanner;
    }
    @Override
    public void run() {
        if(scanner.running.compareAndSet(true, false)) {

            Log.d("DeviceScannerImp", "Stop smart link...");

            scanner.smartLink.StopSmartConnection();
        }
    }
}
