package com.ws.up.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.ws.sdk.SdkEntry;
import com.ws.stubs.ErrorReportServer;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.up.frame.group.Group;
import com.ws.up.frame.group.GroupCtrlItem;
import com.ws.up.ui.activity.BaseActivity;
import com.ws.xlight.App;
import com.ws.xlight.LoopbackApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = LoopbackApp.class)
public class CoreDataTest {

    /**
     * Starts a new core as the app does (App.onCreate -> SdkEntry.init). Robolectric keeps the
     * app's statics between tests, so the core left from before is stopped and dropped first.
     */
    public static CoreData restart() throws Exception {
        startAgain(() -> ((App) RuntimeEnvironment.getApplication()).onCreate());
        return CoreData.getInstance();
    }

    /** Drops the core and runs start under the core's lock, as restart does. */
    public static void startAgain(Runnable start) throws Exception {
        Field old = CoreData.class.getDeclaredField("instance");
        old.setAccessible(true);
        try {
            if (old.get(null) != null) ((CoreData) old.get(null)).taskManager.stop();
        } catch (RuntimeException e) {
            // its receivers belonged to an earlier test's app
        }
        Field lock = CoreData.class.getDeclaredField("instanceLock");
        lock.setAccessible(true);
        // Held so that the old core's background tasks wait for the new core instead of making one.
        synchronized (lock.get(null)) {
            old.set(null, null);
            setStatic(CoreData.class, "errorReportStream", null);
            setStatic(SdkEntry.class, "initialized", false);
            start.run();
        }
    }

    /** The file DBManager keeps the stored data in. */
    public static File storage() {
        return new File(RuntimeEnvironment.getApplication().getDir("CoreData", 0).getAbsolutePath() + File.pathSeparator + "storage");
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void appStartBringsTheCoreToStatusThree() throws Exception {
        CoreData core = restart();
        assertEquals(3, core.getStatus());
        assertTrue(core.sysConfig.isReady());
        assertTrue(SdkEntry.getConfig().initialized);
        assertNotNull(CoreData.getFirstGroup());
    }

    @Test
    public void settingsDeviceAndGroupSurviveANewCore() throws Exception {
        CoreData core = restart();
        UniId id = new UniId(0x0102030405060708L);
        StandardSlave bulb = new StandardSlave(id, "Desk lamp");
        addDevice(core, bulb);
        Group group = new Group(core.groupManager.nextFreeId(), "Bedroom");
        group.addItem(new GroupCtrlItem(id));
        core.groupManager.addGroup(group);
        SysConfig.enableDisconnectWhenBackground = true;
        for (int s = 4; s <= 6; s++) core.setStatus(s); // leaving the app saves

        SysConfig.enableDisconnectWhenBackground = false;
        core.groupManager.removeGroup(group.getId());
        core = restart();

        assertTrue(SysConfig.enableDisconnectWhenBackground);
        BaseDevice restored = core.idManager.getDevice(id);
        assertTrue(restored instanceof StandardSlave);
        assertEquals("Desk lamp", restored.getName());
        Group back = core.groupManager.getGroup(group.getId());
        assertEquals("Bedroom", back.getName());
        assertTrue(back.containsItem(id));
        SysConfig.enableDisconnectWhenBackground = false;
    }

    @Test
    public void errorReportIsWrittenUploadedAndCleared() throws Exception {
        restart();
        File dir = Files.createTempDirectory("reports").toFile();
        ErrorReportServer server = new ErrorReportServer(0, "/exec.php", dir);
        String url = SysConfig.execUrl;
        SysConfig.execUrl = "127.0.0.1:" + server.getPort() + "/exec.php";
        try {
            CoreData.pushErrorReport(new IllegalStateException("lamp exploded"));
            File log = new File(RuntimeEnvironment.getApplication().getDir(SysConfig.errReportsPath, 0), "err_rep.log");
            assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("lamp exploded"));

            CoreData.postErrorReports();

            assertEquals(1, server.received);
            File[] stored = dir.listFiles();
            assertTrue(new String(Files.readAllBytes(stored[0].toPath()), "UTF-8").contains("lamp exploded"));
            assertTrue(stored[0].getName().endsWith(".err_rep.log"));
            assertFalse(log.exists());
        } finally {
            server.stop();
            SysConfig.execUrl = url;
        }
    }

    @Test
    public void leavingTheAppStepsFourToSixAndSavesThenReturningRestarts() throws Exception {
        CoreData core = restart();
        File storage = storage();
        ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class).setup();
        storage.delete();
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
        screen.pause().stop();
        assertEquals(6, core.getStatus());
        assertTrue(storage.length() > 0);
        screen.restart();
        assertEquals(3, core.getStatus());
    }

    static void addDevice(CoreData core, BaseDevice dev) throws Exception {
        java.lang.reflect.Method m = core.idManager.getClass().getDeclaredMethod("addDevice", BaseDevice.class);
        m.setAccessible(true);
        m.invoke(core.idManager, dev);
    }
}
