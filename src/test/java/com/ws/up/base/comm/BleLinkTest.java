package com.ws.up.base.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.ws.up.base.packet.Packet;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.xlight.LoopbackApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * BLE bulbs as far as Robolectric's Bluetooth shadows go: the scan, a TI bulb's
 * advertisement, its connection and device, and the GATT connect it starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoopbackApp.class)
public class BleLinkTest {

    @Test
    public void scannedTiBulbGetsAConnectionADeviceAndAGattConnect() throws Exception {
        final CoreData core = CoreData.getInstance();
        // The adapter the app holds (a core started by an earlier test keeps its own), found through
        // the manager's server slot 0.
        Field servers = GeneralConnManager.class.getDeclaredField("servers");
        servers.setAccessible(true);
        final BleManager ble = (BleManager) ((CommServer[]) servers.get(core.connManager))[0];
        final long[] next = {0};
        assertTrue("the LE scan runs", LoopbackApp.await(() -> {
            // A manager that found no adapter retries after 20 s, and a running scan ends after 10 s.
            if (System.currentTimeMillis() > next[0]) {
                core.connManager.startScan(5000);
                next[0] = System.currentTimeMillis() + 2000;
            }
            return ble.bluetoothAdapter != null && !shadowOf(ble.bluetoothAdapter).getLeScanCallbacks().isEmpty();
        }, 30000));
        final BluetoothAdapter adapter = ble.bluetoothAdapter;

        BluetoothDevice bulb = adapter.getRemoteDevice("00:11:22:33:44:55");
        // Advertisement whose bytes 5..6 carry the TI service id (0xF371, little-endian).
        byte[] record = {0x02, 0x01, 0x06, 0x03, 0x03, 0x71, (byte) 0xF3, 0x00};
        shadowOf(adapter).getLeScanCallbacks().iterator().next().onLeScan(bulb, -50, record);

        final CommAddr addr = new CommAddr("00:11:22:33:44:55", true);
        assertTrue(LoopbackApp.await(() -> core.connManager.getConnectionInfo(addr) instanceof LeConnection
                && core.idManager.getDevice(new UniId(0xFF00001122334455L)) != null, 3000));
        final LeConnection link = (LeConnection) core.connManager.getConnectionInfo(addr);
        assertEquals(LeConnection.ChipType.TI, link.getChipType());

        link.connect();
        assertTrue("the link opens GATT to the bulb", LoopbackApp.await(() -> link.gatt != null, 3000));
        assertNotNull(shadowOf(link.gatt).getGattCallback());

        // The bulb's TI service with its 8 piece characteristics; GATT connects and is set up.
        BluetoothGattService service = new BluetoothGattService(LeConnection.SERVICE_UUIDS[0],
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < 8; ++i) {
            service.addCharacteristic(new BluetoothGattCharacteristic(LeConnection.pieceUuid(i),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ, 0));
        }
        shadowOf(link.gatt).addDiscoverableService(service);
        shadowOf(link.gatt).notifyConnection(bulb.getAddress());
        assertTrue("GATT connects and the link is ready", LoopbackApp.await(() -> link.getState() == 4, 3000));

        // A message goes out as pieces on the write characteristics, and its write completes.
        Packet msg = new Packet(addr, new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        final AtomicInteger written = new AtomicInteger(-1);
        assertTrue(link.write(msg, new CommChannel.ResultCallback() {
            @Override
            public void onWritten(Packet pkt, int status) {
                written.set(status);
            }
        }));
        assertTrue(LoopbackApp.await(() -> shadowOf(link.gatt).getLatestWrittenBytes() != null, 3000));
        assertEquals(10, shadowOf(link.gatt).getLatestWrittenBytes()[9]);
        assertTrue(LoopbackApp.await(() -> written.get() != -1, 3000));
        assertEquals(0, written.get());
    }
}
