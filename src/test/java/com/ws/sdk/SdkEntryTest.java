package com.ws.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import com.ws.sdk.api.DeviceTimer;
import com.ws.sdk.api.OperationCallback;
import com.ws.sdk.api.TimerType;
import com.ws.stubs.WifiDeviceStub;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.CoreDataTest;
import com.ws.up.frame.UniId;
import com.ws.xlight.LoopbackApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

/** The SDK entry and its device API, with the stand-in plug on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoopbackApp.class)
public class SdkEntryTest {

    @Test
    public void initRunsOnceAndServesConfigAndCustomServer() throws Exception {
        // started as App.onCreate does, on a core of its own: earlier test classes may have left theirs past 3
        CoreDataTest.restart();
        SdkEntry.InitConfig config = SdkEntry.getConfig();
        assertEquals(3, CoreData.getInstance().getStatus());
        SdkEntry.init(RuntimeEnvironment.getApplication(), new SdkEntry.InitConfig());
        assertSame(config, SdkEntry.getConfig());
        assertTrue(config.udpEnabled && config.bleEnabled && config.initialized);

        SdkEntry.setCustomServer("custom-server");
        assertEquals(3, SysConfig.UpdateInfo.channelIndex);
        assertEquals("custom-server", SysConfig.updateInfo.productName);
    }

    /** The app as Android hands it out once a process holds too many receivers. */
    static class RefusingApp extends Application {
        RefusingApp() {
            attachBaseContext(RuntimeEnvironment.getApplication());
        }

        @Override
        public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            throw new IllegalStateException("Too many receivers");
        }
    }

    @Test
    public void aStartWhoseCoreCannotBeBuiltFailsAndTheThirdFailureResetsTheStorage() throws Exception {
        CoreDataTest.restart().dbManager.save();
        File storage = CoreDataTest.storage();
        final Application refusing = new RefusingApp();
        for (int failures = 1; failures <= 3; failures++) {
            assertTrue(storage.exists());
            try {
                CoreDataTest.startAgain(() -> SdkEntry.init(refusing, null));
                fail("the core was built");
            } catch (IllegalStateException expected) {
                // the core's Bluetooth manager could not register its receiver
            }
            assertEquals(failures, PreferenceManager.getDefaultSharedPreferences(refusing).getInt("initAppFailedTimes", 0));
        }
        assertFalse(storage.exists());
        CoreDataTest.restart();
    }

    @Test
    public void deviceApiReadsTheStatusCodeAndWritesATimer() throws Exception {
        WifiDeviceStub plug = new WifiDeviceStub(WifiDeviceStub.PLUG).start();
        try {
            assertNotNull(LoopbackApp.discover(plug));
            final UniId id = new UniId(plug.id);
            plug.on = true;
            FutureTask<Integer> code = new FutureTask<>(() -> SdkEntry.getDeviceApi().getStatus(id).getCode());
            new Thread(code).start();
            assertTrue(LoopbackApp.await(code::isDone, 5000));
            assertEquals(1, (int) code.get());
            assertNotNull(plug.lastCommand(5));

            DeviceTimer timer = new DeviceTimer();
            timer.deviceId = id;
            timer.timerType = TimerType.COUNTDOWN;
            timer.countDown = 60;
            timer.timerTask = 458759;
            final AtomicReference<String> result = new AtomicReference<>();
            SdkEntry.getDeviceApi().getCommands().addTimer(timer, new OperationCallback() {
                @Override
                public void onSuccess() {
                    result.set("ok");
                }

                @Override
                public void onError(String msg) {
                    result.set(msg);
                }
            });
            assertTrue(LoopbackApp.await(() -> result.get() != null, 8000));
            assertEquals("ok", result.get());
            assertEquals(1, plug.timers.size());
        } finally {
            plug.close();
        }
    }
}
