/*
 * Runs the Bluetooth LE side of the communication layer. At construction it checks that LE is
 * supported and enabled and registers a receiver for adapter state changes. Scan results pass
 * through checkDevice, which builds an LeConnection per device and registers it in the connections
 * map, keyed by CommAddr, either at once or after its first state callback. Packet calls look up
 * an existing connection by the packet's address. Status, connect and disconnect events are posted
 * to the inherited listeners. Every access to the map synchronizes on the map itself.
 */
package com.ws.up.base.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ws.up.base.packet.Packet;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("NewApi")
public final class BleManager extends CommServer {

    public static final String LOG_TAG = BleManager.class.getSimpleName();

    /**
     * Keyed by CommAddr, so two scans of one device with the same chip kind map to the same entry.
     * Read and written only inside synchronized(connections).
     */
    Map<CommAddr, LeConnection>  connections         = new HashMap<>();
    List<BleScanResult>			 scanDevices         = new ArrayList<>();
    /**
     * Addresses here are skipped by checkDevice. disconnectAll empties the list.
     */
    private ArrayList<CommAddr>  blacklist           = new ArrayList<>();

    Util.Throttle                connectTimeout      = new Util.Throttle(45 * 1000);

    private BluetoothManager     bluetoothManager    = null;
    BluetoothAdapter             bluetoothAdapter    = null;

    private Util.Throttle        scanTimeout        = new Util.Throttle(20000);

    /**
     * One listener instance is shared by all registered connections. registerConnection attaches
     * it, and it is detached when an entry is replaced or removed.
     */
    private CommChannel.CommListener connListener = new BleResetListener(this);

    public BleManager() {
        // The boolean is not needed here: initBluetooth records its outcome through setStatus, and
        // ensureEnabled reads that status later.
        if (initBluetooth()) {

        }
        // Adapter ON/OFF broadcasts are delivered to BleStateReceiver, which is given this
        // manager.
        final BroadcastReceiver receiver = new BleStateReceiver(this);
        CoreData.application.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    // Represent a scan result
    public static class BleScanResult {
        public BluetoothDevice device;
        public int             rssi;
        public LeConnection.ChipType type = LeConnection.ChipType.UNKNOWN;

        public BleScanResult(BluetoothDevice d, int rssi, LeConnection.ChipType type) {
            this.device = d;
            this.rssi   = rssi;
            this.type = type;
        }

        /**
         * Compares hash codes only, which means results for the same device count as equal
         * whatever their rssi or type.
         */
        @Override
        public boolean equals(Object o) {
            return hashCode() == o.hashCode();
        }

        @Override
        public int hashCode() {
            return device.hashCode();
        }

        @Override
        public String toString() {
            return "rssi:" + rssi + ", dev:" + device.toString();
        }
    }

    private BluetoothAdapter.LeScanCallback leScanCallback = null;

    /**
     * Sets one of three statuses: NOT_SUPPORT when the LE feature or the Bluetooth service is
     * missing, NOT_ENABLED when the adapter is off, otherwise OK. It returns true only for OK.
     */
    private final synchronized boolean initBluetooth() {
        Context context = CoreData.application;
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || context.getSystemService(Context.BLUETOOTH_SERVICE) == null) {
            setStatus(E_BLE_MANGER_STATUS_NOT_SUPPORT);
            return false;
        } else {
            bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();

            if (!bluetoothAdapter.isEnabled()) {
                setStatus(E_BLE_MANGER_STATUS_NOT_ENABLED);
                return false;
            } else {
                setStatus(E_BLE_MANGER_STATUS_OK);
                return true;
            }
        }
    }

    // Check connection to Bluetooth is ok.
    private boolean ensureEnabled() {
        // NOT_ENABLED retries initBluetooth on every call, and the || skips the throttle in that
        // case. Other non-OK statuses (NOT_SUPPORT, NEED_RESET, the initial -1) retry only when
        // scanTimeout.tryAcquire() allows.
        if (getStatus2() != E_BLE_MANGER_STATUS_OK) {
            if ((getStatus2() == E_BLE_MANGER_STATUS_NOT_ENABLED) || scanTimeout.tryAcquire()) {
                initBluetooth();
            }

            if (getStatus2() != E_BLE_MANGER_STATUS_OK) {
                return false;
            }
        }

        return true;
    }

    /**
     * Double-checked lazy creation under the scanDevices lock. stopScan passes getScanCallback()
     * to stopLeScan, so it gets the one cached instance.
     */
    final BluetoothAdapter.LeScanCallback getScanCallback() {
        if (leScanCallback == null) {
            synchronized (scanDevices) {
                if (leScanCallback == null) {
                    leScanCallback = new BleScanCallback(this);
                }
            }
        }

        return leScanCallback;
    }

    void checkDevice(BleScanResult data) {
        Log.i(LOG_TAG, "Checking a BL-Device: " + data);

        // The chip type decides the address kind: TI gives CommAddr type 3, any other gives type
        // 5. The same MAC with different chip types therefore yields different keys.
        CommAddr btAddr = new CommAddr(data.device.getAddress(), data.type == LeConnection.ChipType.TI);

        if (blacklist.contains(btAddr)) {

            Log.w(LOG_TAG, "BL Device is in blacklist: " + data.device.getAddress());
        } else {
            LeConnection       conn = new LeConnection(data.device, SysConfig.enableFeedback, data.type);
            // The scan rssi seeds lastStatus before any connection activity.
            conn.lastStatus = data.rssi;

            Runnable r = new BleDeviceAddTask(this, btAddr, data, conn);

            // With feedback on, adding the device waits for the connection's first state callback
            // through OneShotStateListener. Otherwise the add task runs right away on the caller's
            // thread.
            if (SysConfig.enableFeedback) {
                conn.addListener(new OneShotStateListener(this, r, conn));
            } else {
                r.run();
            }
        }
    }

    void registerConnection(CommAddr addr, LeConnection conn) {
        synchronized (connections) {
            // If the address was already registered, the old connection loses the shared listener,
            // so only the new one reports through it.
            LeConnection old = connections.put(addr, conn);
            if (old != null) {
                old.removeListener(connListener);
            }
            conn.addListener(connListener);
        }

        // The notification is posted after the lock is released.
        listeners.post(new ConnectNotifier(this, addr));
    }

    // Updates the status and notifies the listeners when it changes.
    final void setStatus(int newStatus) {
        int oldStatus = this.status;
        // Posting only on a real change means repeated initBluetooth calls with the same outcome
        // send no events. The notifier gets the new status first, then the old one.
        if (newStatus != oldStatus) {
            this.status = newStatus;
            Log.i(LOG_TAG, "BleManager change status: " + oldStatus + " -> " + newStatus);
            listeners.post(new IntPairNotifier(this, newStatus, oldStatus));
        }
    }

    public final int getStatus2() {
        return status;
    }

    private LeConnection findConnection(CommAddr ad) {
        return getConnection(ad);
    }

    @Override
    public void startScan(int timeoutMS) {
        if (ensureEnabled()) {
            // Non-positive or too-long timeouts become 10000. For example, 0 or 25000 becomes
            // 10000, and 3000 stays 3000.
            if (timeoutMS <= 0 || timeoutMS >= 10000 ) {
                timeoutMS = 10000;
            }

            TaskPool.getQueue().postDelayed(new BleManagerTask(this), timeoutMS);

            Runnable scanner = new BleScanStarter(this);
            // Starts alternate: with runDirect starting false, the first scan is posted to the
            // main looper, the second runs on the caller's thread, and so on.
            if (runDirect) {
                scanner.run();
            } else {
                new Handler(Looper.getMainLooper()).post(scanner);
            }
            runDirect = !runDirect;
        }
    }

    private boolean runDirect = false;
    @Override
    public void handlePacket(Packet p) {

        if (ensureEnabled()) {
            // Packets for addresses with no registered connection are dropped without notice.
            LeConnection conn = findConnection(p.address);
            // only write to a exsiting connection.
            if (conn != null) {
                conn.write(p, null, -1);
            }
        }
    }

    @Override
    public void disconnect(CommAddr addr) {
        LeConnection conn = getConnection(addr);

        if (conn != null) {
            // reset runs outside the lock. The containsKey recheck inside the lock means that when
            // two threads disconnect the same address, only one removes it and posts
            // DisconnectNotifier.
            conn.reset();
            synchronized (connections) {
                if (connections.containsKey(addr)) {
                    connections.remove(addr).removeListener(connListener);
                    listeners.post(new DisconnectNotifier(this, addr));
                }
            }
        }
    }

    @Override
    public void save(Map dest) {

    }

    @Override
    public boolean onReceive(Packet p, CommChannel.ResultCallback cb) {
        if (ensureEnabled()) {
            LeConnection conn = findConnection(p.address);
            // only write to a exsiting connection.
            if (conn != null) {
                // onReceive forwards to conn.write, while onSend forwards to conn.read. Both
                // return false when Bluetooth is not OK or no connection exists.
                return conn.write(p, cb);
            }
        }

        return false;
    }

    public LeConnection getConnection(CommAddr addr) {
        if (addr == null) {
            return null;
        }
        synchronized (connections) {
            return connections.get(addr);
        }
    }

    @Override
    public Object restore(Map source) {
        return this;
    }

    /**
     * Stop device scan
     */
    @Override
    public void stopScan() {
        if (ensureEnabled()) {
            // scanning is a static field of CommServer, so all servers share it.
            synchronized (scanning) {
                Log.i(LOG_TAG, "Stop scan bluetooth-LE devices!");
                bluetoothAdapter.stopLeScan(getScanCallback());
                scanning = false;

            }
        }
    }


    @Override
    public void disconnectByState(int state) {
        synchronized (connections) {
            // The keys are copied first because disconnect removes entries, and removing them
            // while iterating keySet would break the loop. The lock is re-entrant, so the nested
            // disconnect calls can lock the map again.
            Set<CommAddr> copy = new HashSet<>();
            for (CommAddr key : connections.keySet()) {
                copy.add(key);
            }

            for (CommAddr key : copy) {
                LeConnection conn = getConnection(key);
                if (conn != null) {
                    if (conn.getState() == state) {
                        disconnect(key);
                    }
                }
            }
        }
    }

    @Override
    public boolean onSend(Packet p, CommChannel.ResultCallback cb) {

        if (ensureEnabled()) {
            LeConnection conn = findConnection(p.address);
            // only write to a exsiting connection.
            if (conn != null) {
                return conn.read(p, cb);
            }
        }

        return false;

    }

    @Override
    public CommChannel getConnectionInfo(CommAddr addr) {
        return getConnection(addr);
    }

    @Override
    @SuppressLint("UseSparseArrays") public Map<Integer, List<CommChannel>> mapByState(int state) {
        // Buckets 0–9 are prefilled. The state argument is not read: every connection is filed
        // under its own getState().
        Map ret = new HashMap<>();
        for (int i = 0; i < 10; i++) {
            ret.put(i, new ArrayList<>());
        }

        synchronized (connections) {
            for (CommChannel info : connections.values()) {
                ((List)ret.get(info.getState())).add(info);
            }
        }

        return ret;
    }


    /**
     * Disconnect all connections, cancels all listeners of connection.
     */
    public void disconnectAll() {
        // Scanning stops first, then the blacklist is emptied, then every registered address is
        // disconnected.
        stopScan();
        blacklist.clear();
        synchronized (connections) {
            // Collect all addresses of connections.
            Set<CommAddr> copy = new HashSet<>();
            for (CommAddr key : connections.keySet()) {
                copy.add(key);
            }
            for (CommAddr key : copy) {
                disconnect(key);
            }
        }
    }

    @Override
    public List listByState(int state) {
        ArrayList ret = new ArrayList();

        synchronized (connections) {
            for (CommChannel info : connections.values()) {
                if (info.getState() == state) {
                    ret.add(info);
                }
            }
        }

        return ret;
    }


    public void reset() {
        disconnectAll();
        // After NEED_RESET, ensureEnabled re-runs initBluetooth only when the scanTimeout throttle
        // allows.
        setStatus(E_BLE_MANGER_STATUS_NEED_RESET);
    }

    /**
     * Status codes stored in the inherited status field, which starts at -1 before initBluetooth
     * runs.
     */
    public final static int E_BLE_MANGER_STATUS_OK          =    0;
    public final static int E_BLE_MANGER_STATUS_NOT_SUPPORT =    1;
    public final static int E_BLE_MANGER_STATUS_NOT_ENABLED =    3;
    public final static int E_BLE_MANGER_STATUS_NEED_RESET  =    5;
}
