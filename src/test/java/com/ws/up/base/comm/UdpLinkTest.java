package com.ws.up.base.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ws.stubs.RelayStub;
import com.ws.stubs.WifiDeviceStub;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.up.ui.frags.Screens;
import com.ws.xlight.LoopbackApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wi-Fi/UDP links through the app as it starts, with the stand-in bulb found through 127.0.0.1:7681
 * and the stand-in relay on 127.0.0.1:5000 (relay.example mapped there by the test JVM's hosts file).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoopbackApp.class)
public class UdpLinkTest extends Screens.WithStandInBulb {
    private static StandardSlave discover(WifiDeviceStub device) throws Exception {
        BaseDevice dev = LoopbackApp.discover(device);
        assertNotNull("the device answers discovery and a device object is made for its address", dev);
        return (StandardSlave) dev;
    }

    @Test
    public void discoveryCreatesDeviceWithTheBulbsKey() throws Exception {
        StandardSlave dev = discover(bulb);
        CommChannel link = CoreData.getInstance().connManager.getConnectionInfo(dev.getCommAddr());
        assertTrue(link instanceof UdpConnection);
        assertEquals(WifiDeviceStub.BULB, link.getIndex());
        assertArrayEquals(bulb.llk, java.util.Arrays.copyOfRange(
                ((com.ws.commons.proto.binary.Proto.RequestJoin.KeyInfo) CoreData.getInstance().idKeysMap.get(bulb.id)).keyBlock, 26, 42));
    }

    @Test
    public void controlCommandReachesBulbAndItsReplyCompletesTheCall() throws Exception {
        StandardSlave dev = discover(bulb);
        final AtomicInteger result = new AtomicInteger(-1);
        dev.performActAsync(new StandardSlave.OnOffAct(true), new StandardSlave.ActResult() {
            @Override
            public void onResult(int r) {
                result.set(r);
            }
        });
        assertTrue(LoopbackApp.await(() -> result.get() != -1, 8000));
        assertEquals(0, result.get());
        assertNotNull(bulb.lastCommand(0));
        assertTrue(bulb.on);
    }

    @Test
    public void relayQueryGetsItsAnswer() throws Exception {
        // A device of its own, since the relay link becomes the device's address.
        WifiDeviceStub plug = new WifiDeviceStub(WifiDeviceStub.validId(0x524c00000001L),
                WifiDeviceStub.PLUG).start();
        final RelayStub relay = new RelayStub().start();
        try {
            relay.online(plug.id, plug.getIp(), plug.getPort());
            StandardSlave dev = discover(plug);
            final CommAddr relayAddr = new CommAddr(new byte[]{127, 0, 0, 1}, RelayStub.PORT, plug.id);
            assertTrue("the relay is asked about the known device and its answer opens a relay link",
                    LoopbackApp.await(() -> relay.queries.contains(plug.id)
                            && CoreData.getInstance().connManager.getConnectionInfo(relayAddr) != null, 15000));
            assertEquals(dev.getId(), ((UdpConnection) CoreData.getInstance().connManager.getConnectionInfo(relayAddr)).getId());
        } finally {
            relay.close();
            plug.close();
        }
    }
}
