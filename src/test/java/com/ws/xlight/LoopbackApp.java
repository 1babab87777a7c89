package com.ws.xlight;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.ws.stubs.WifiDeviceStub;
import com.ws.up.base.comm.CommAddr;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.BaseDevice;

import java.util.function.BooleanSupplier;

/**
 * The app as tests start it: the Wi-Fi DHCP info (127.0.0.1, mask 255.255.255.255) points UDP
 * discovery at 127.0.0.1:7681, where the stand-in device listens; Bluetooth LE is present and on.
 */
public class LoopbackApp extends App {
    {
        // Robolectric builds the manifest's receivers (the widget provider reads this) before
        // onCreate; a device builds them only when a broadcast comes, after onCreate.
        com.ws.up.frame.CoreData.application = this;
    }

    @Override
    public void onCreate() {
        DhcpInfo d = new DhcpInfo();
        d.ipAddress = 0x0100007F;
        d.netmask = 0xFFFFFFFF;
        shadowOf((WifiManager) getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(d);
        // A phone with Bluetooth LE, switched on.
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        super.onCreate();
    }

    /** Runs the main looper until the condition holds or ms pass; true when it holds. */
    public static boolean await(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * Scans until the app has made the stand-in's device at the stand-in's address and holds its
     * key; returns the device, or null after 8 s.
     */
    public static BaseDevice discover(final WifiDeviceStub device) throws InterruptedException {
        final CoreData core = CoreData.getInstance();
        final CommAddr addr = new CommAddr(device.getPort(), device.getIp());
        core.connManager.startScan(5000);
        return await(() -> core.idManager.getDevice(new UniId(device.id)) != null
                && addr.equals(core.idManager.getDevice(new UniId(device.id)).getCommAddr())
                && core.idKeysMap.containsKey(device.id), 8000) ? core.idManager.getDevice(new UniId(device.id)) : null;
    }
}
