package com.ws.up.frame.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ws.up.base.codec.BasePacket;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.up.frame.devices.slaves.X_Light;
import com.ws.xlight.LoopbackApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Id checks and reply matching that device sessions and the registry rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoopbackApp.class)
public class DeviceRulesTest {

    @Test
    public void idsAreValidOnlyWhenNonZeroAndCompareByValue() {
        assertFalse(UniId.create(1).isValid());
        UniId made = UniId.create(0);
        assertTrue(made.isValid());
        assertEquals(0, made.getBytes()[0]);
        UniId id = new UniId(0x0102030405060708L);
        assertEquals(id, new UniId(id.getBytes()));
        assertEquals(id.hashCode(), id.copy().hashCode());
        assertEquals(0x0102030405060708L, UniId.bytesToLong(id.getBytes()));
    }

    @Test
    public void aReplyCarriesTheRequestSequenceAndTheNextTag() {
        BaseDevice dev = new BaseDevice(new UniId(7L));
        BasePacket.FramedPacket sent = BaseDevice.createProtocolHeader(new BasePacket.IdPacket(), 6, 3);
        BasePacket.FramedPacket reply = new BasePacket.FramedPacket();
        reply.seq = sent.seq;
        reply.tag = 7;
        assertTrue(dev.isReplyOf(reply, sent));
        reply.tag = 5;
        assertFalse(dev.isReplyOf(reply, sent));
        reply.tag = 7;
        reply.seq++;
        assertFalse(dev.isReplyOf(reply, sent));
        assertNull("odd ids are replies, not requests", BaseDevice.createProtocolHeader(new BasePacket.IdPacket(), 7, 3));
    }

    @Test
    public void sequenceIdsWrapToFiveHundredEleven() {
        int first = BaseDevice.unsignedShort(BaseDevice.nextSendId());
        assertTrue(first >= 511);
        for (int i = 0; i < 70000; i++) assertTrue(BaseDevice.unsignedShort(BaseDevice.nextSendId()) >= 511);
    }

    @Test
    public void switchingAnIdMovesTheDeviceAndDropsTheOldId() {
        IdManager ids = CoreData.getInstance().idManager;
        StandardSlave dev = new StandardSlave(new UniId(0x11L), "Lamp");
        ids.addDevice(dev);
        ids.switchId(dev, new UniId(0x22L));
        assertNull(ids.getDevice(new UniId(0x11L)));
        assertSame(dev, ids.getDevice(new UniId(0x22L)));
        assertTrue(ids.removeDevice(new UniId(0x22L)));
        assertNull(ids.getDevice(new UniId(0x22L)));
    }

    @Test
    public void aSlaveWithNoLinkAnswersOnceAndAtOnce() {
        StandardSlave slave = new StandardSlave(new UniId(0x33L), "Lamp");
        List<Integer> results = new ArrayList<>();
        slave.performControl(new X_Light.NameSetAct("Hall"), new StandardSlave.ActResult() {
            @Override
            public void onResult(int result) {
                results.add(result);
            }
        });
        assertEquals(1, results.size());
        long start = System.currentTimeMillis();
        slave.performAct(new StandardSlave.OnOffAct(true));
        assertTrue(System.currentTimeMillis() - start < 1000);
    }
}
