/*
 * Starts smart-link provisioning with the scanner's SSID and password and schedules the stop task
 * six seconds later.
 */
package com.ws.sdk.impl;

import android.util.Log;

import com.ws.utils.TaskPool;

class SmartLinkStartTask implements Runnable {
    final SmartLinkScanner scanner;

    SmartLinkStartTask(SmartLinkScanner owner){
        scanner = owner;
    }

    @Override
    public void run() {
        // The compare-and-set makes only one run start the native link while it is already
        // running.
        if(scanner.running.compareAndSet(false, true)) {

            Log.d("DeviceScannerImp", "Start smart link with ssid: " + scanner.ssid);

            scanner.smartLink.InitSmartConnection(null, 0, 1);

            scanner.smartLink.StartSmartConnection(scanner.ssid, scanner.password, "", (byte) 9);
        }

        // The stop task is posted on every run, even one that found the link already running, so
        // each call schedules another stop 6000 ms out.
        TaskPool.getQueue().postDelayed(scanner.stopTask, 6000);
    }
}
