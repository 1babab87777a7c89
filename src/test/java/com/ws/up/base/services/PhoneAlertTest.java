package com.ws.up.base.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ws.stubs.WifiDeviceStub;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.CoreDataTest;
import com.ws.up.frame.UniId;
import com.ws.up.frame.group.GroupCtrlItem;
import com.ws.up.ui.frags.Screens;
import com.ws.xlight.LoopbackApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.TimeZone;

/** An incoming call or SMS flashes group 0 (the stand-in bulb), except in do-not-disturb hours. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoopbackApp.class)
public class PhoneAlertTest extends Screens.WithStandInBulb {
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Starts the core in a zone where it is now about the given hour, with the bulb as group 0. */
    private void startAt(int hour) throws Exception {
        int off = ((hour - Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY)) % 24 + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", off > 12 ? off - 24 : off)));
        CoreDataTest.restart();
        assertNotNull(LoopbackApp.discover(bulb));
        CoreData.getFirstGroup().reset().addItem(new GroupCtrlItem(new UniId(bulb.id)));
    }

    private int onOffCommands() {
        int n = 0;
        for (WifiDeviceStub.Frame f : bulb.received) if (f.encrypted && f.tag == 6 && f.code == 0) n++;
        return n;
    }

    @Test
    public void incomingCallAndSmsFlashGroupZero() throws Exception {
        startAt(12);
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue("ringing toggles the bulb", LoopbackApp.await(() -> onOffCommands() >= 3, 5000));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue("the call's end leaves it on", LoopbackApp.await(() -> bulb.on, 3000));

        Thread.sleep(1500);
        final int before = onOffCommands();
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        assertTrue("an SMS toggles it six times, then on", LoopbackApp.await(() -> onOffCommands() >= before + 7, 8000));
        assertTrue(LoopbackApp.await(() -> bulb.on, 2000));
    }

    @Test
    public void doNotDisturbHoursKeepTheBulbStill() throws Exception {
        startAt(3);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        LoopbackApp.await(() -> false, 1500);
        assertEquals(0, onOffCommands());
    }

    @Test
    public void smsDetectionSwitchedOffLetsTheAppStopAndStartAgain() throws Exception {
        CoreData core = CoreDataTest.restart();
        // as the settings switch turns it off
        core.uiConfig.enableSmsDetect = false;
        core.taskManager.phoneStateDetector.setSmsReceiverEnabled(false);
        // to the background and back: start must not unregister the receiver a second time
        core.taskManager.stop();
        core.taskManager.start();
    }
}
