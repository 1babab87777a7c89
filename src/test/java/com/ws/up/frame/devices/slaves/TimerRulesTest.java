package com.ws.up.frame.devices.slaves;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.slaves.TimerManager.DeviceInvokedTimerItemConfig;
import com.ws.xlight.LoopbackApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;

/** Which device timer slot a new timer takes, and timers of unknown devices. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoopbackApp.class)
public class TimerRulesTest {

    @Test
    public void aFreeSlotIsAnUnusedOneThenADisabledOneThenAnExpiredOne() {
        TimerManager.TimerConfig config = new TimerManager.TimerConfig(new UniId(5L), 3);
        List<DeviceInvokedTimerItemConfig> slots = config.timers;
        for (DeviceInvokedTimerItemConfig slot : slots) {
            slot.setDelay(60000);
            slot.isEnabled = true;
        }
        assertNull(config.getFreeTimer());
        slots.get(2).setDelay(-1000);
        assertSame(slots.get(2), config.getFreeTimer());
        slots.get(1).isEnabled = false;
        assertSame(slots.get(1), config.getFreeTimer());
        slots.get(0).disable();
        assertSame(slots.get(0), config.getFreeTimer());
        assertTrue(config.copy().timers.get(0) != slots.get(0));
    }

    @Test
    public void anUnknownDeviceGetsNoTimersAndSavingStillWorks() {
        TimerManager timers = CoreData.getInstance().timerManager;
        assertNull(timers.getTimerConfig(new UniId(0x77L)));
        timers.save(new HashMap());
    }
}
