package com.ws.up.frame.devices.slaves;

import static org.junit.Assert.assertEquals;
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

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/** Which device timer slot a new timer takes, the day a weekday alarm fires, and timers of unknown devices. */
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
    public void aWeekdayAlarmTakesTheNearestChosenLocalDayEastOfUtc() {
        TimeZone utc = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            // Today and tomorrow are chosen, at a time on the other side of 08:00 local (UTC
            // midnight) from now: 20:30 is still to come today, 07:30 has passed.
            Calendar day = Calendar.getInstance();
            boolean beforeEight = day.get(Calendar.HOUR_OF_DAY) < 8;
            int today = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            DeviceInvokedTimerItemConfig alarm = new DeviceInvokedTimerItemConfig(0);
            alarm.setLocalInvokeTime(beforeEight ? 20 : 7, 30, 0);
            alarm.setRepeatWeekdaysLocal((byte) (1 << today | 1 << (today + 1) % 7));
            Calendar fire = Calendar.getInstance();
            fire.setTimeInMillis(alarm.invokeUtc);
            day.add(Calendar.DAY_OF_MONTH, beforeEight ? 0 : 1);
            assertEquals(day.get(Calendar.DAY_OF_YEAR), fire.get(Calendar.DAY_OF_YEAR));
            assertEquals(beforeEight ? 20 : 7, fire.get(Calendar.HOUR_OF_DAY));
        } finally {
            TimeZone.setDefault(utc);
        }
    }

    @Test
    public void anUnknownDeviceGetsNoTimersAndSavingStillWorks() {
        TimerManager timers = CoreData.getInstance().timerManager;
        assertNull(timers.getTimerConfig(new UniId(0x77L)));
        timers.save(new HashMap());
    }
}
