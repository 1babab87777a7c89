/*
 * Listens for network state broadcasts and, when Wi-Fi is enabled and a Wi-Fi network reaches
 * CONNECTED, posts UdpManagerTaskA to the TaskPool, so UdpManager restarts off the broadcast
 * thread. A change of SSID compared with manager.ssid is only logged. The manager's restarting
 * flag keeps another restart from being queued while one is marked as in progress.
 */
package com.ws.up.base.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.ws.utils.TaskPool;

class WifiStateReceiver extends BroadcastReceiver {
    final UdpManager manager;
    
    WifiStateReceiver(UdpManager m) {
        this.manager = m;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        /*
         * Restart is only triggered when:
         * 1,  wifi enabled
         * 2,  the network is a wifi network
         * 3,  wifi data network connected!
         */
        Log.i(UdpManager.LOG_TAG, "@@@@ wifi enabled? :" + manager.wifiManager.isWifiEnabled());
        // The NetworkInfo is read from the intent's extra, so this handler relies on the network
        // state broadcast carrying it.
        NetworkInfo info = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        Log.i(UdpManager.LOG_TAG, "@@@@ network info:" + info);
        if(manager.wifiManager.isWifiEnabled() && info.getType() == ConnectivityManager.TYPE_WIFI) {
            // Other states, such as connecting or disconnected, are ignored, so a restart is
            // triggered only once the link is up.
            if(info.getState() == NetworkInfo.State.CONNECTED) {
                WifiInfo winfo = manager.wifiManager.getConnectionInfo();
                String ssid = winfo.getSSID(); 
                if(ssid != null && !ssid.equals(manager.ssid)) {
                    Log.e(UdpManager.LOG_TAG, "$$$$ wifi connected to a new ssid:" + ssid);
                }
                
                //let the routine decide if the ssid been changed.
                if(!manager.restarting) {
                    TaskPool.getQueue().post(UdpManagerTaskA.create(manager));
                }
            }
        }
    }
}
