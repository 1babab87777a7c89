package com.ws.up.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ws.stubs.WifiDeviceStub;
import com.ws.up.R;
import com.ws.up.base.comm.CommAddr;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.xlight.LoopbackApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Smart plugs and their timers through the app's screens, with the stand-in plug on
 * loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoopbackApp.class)
public class SocketTest {
    private WifiDeviceStub plug;
    private CommAddr addr;

    @Before
    public void setUp() throws Exception {
        // A plug of its own per test: the app's core lives on from test to test in this JVM.
        plug = new WifiDeviceStub(WifiDeviceStub.validId(0x534b00000000L | (System.nanoTime() & 0xFFFFFF)),
                WifiDeviceStub.PLUG).start();
        CoreData.timerController.storedTimers.clear();
        addr = new CommAddr(plug.getPort(), plug.getIp());
        CoreData.getInstance().connManager.startScan(5000);
        assertTrue("the plug is found", LoopbackApp.await(() ->
                CoreData.getInstance().connManager.getConnectionInfo(addr) != null
                        && CoreData.getFirstGroup().findItem(new UniId(plug.id)) != null, 10000));
        // as the app does at start-up: the link then syncs the role, which gives the plug protocol 2
        CoreData.getFirstGroup().connectItems();
        assertTrue("the plug's role is read", LoopbackApp.await(() ->
                CoreData.getInstance().idManager.getDevice(new UniId(plug.id)).getProtocolVersion() == 2, 10000));
    }

    @After
    public void tearDown() {
        plug.close();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The plug's row among the connected plugs (earlier tests' plugs may still be listed). */
    private View rowOf(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (addr.equals(((SocketDevice) list.getAdapter().getItem(list.getFirstVisiblePosition() + i)).addr)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void plugListShowsThePlugAndItsSwitchTurnsItOnAndOff() throws Exception {
        ActivityController<DeviceListActivity> screen = Robolectric.buildActivity(DeviceListActivity.class).setup();
        DeviceListActivity activity = screen.get();
        final ListView list = activity.findViewById(R.id.lvDevices);
        assertTrue(LoopbackApp.await(() -> rowOf(list) != null, 8000));

        View sw = rowOf(list).findViewById(R.id.csOnOff);
        sw.performClick();
        idleFor(300);
        assertTrue(LoopbackApp.await(() -> plug.on, 8000));
        sw.performClick();
        idleFor(300);
        assertTrue(LoopbackApp.await(() -> !plug.on, 8000));
        screen.pause();
    }

    private static TimerController.TimerNode onlyNode() {
        assertEquals(1, CoreData.timerController.storedTimers.size());
        return (TimerController.TimerNode) CoreData.timerController.storedTimers.values().iterator().next();
    }

    /** A tap on the row's switch, as SimpleSwitch reads it from its track. */
    private static void tapSwitch(View row) {
        View track = row.findViewById(R.id.ss_start_stop).findViewById(R.id.bg_on);
        track.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        track.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        idleFor(100);
    }

    @Test
    public void plugTimerIsAddedEditedEnabledAndDeletedThroughTheEditors() throws Exception {
        Intent add = new Intent(CoreData.application, EditCountdownActivity.class).putExtra("dev_id", plug.id);
        EditCountdownActivity adder = Robolectric.buildActivity(EditCountdownActivity.class, add).setup().get();
        adder.onTimeSet(null, 0, 1, 30);
        adder.findViewById(R.id.rlDo).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        int before = plug.received.size();
        adder.findViewById(R.id.btnSave).performClick();
        assertTrue(LoopbackApp.await(() -> CoreData.timerController.storedTimers.size() == 1, 8000));
        TimerController.TimerNode added = onlyNode();
        assertEquals(90, added.alarmTime);
        assertEquals("the on action is stored", 0, added.taskId);
        assertTrue("the timer is written to the plug", plug.received.size() > before && plug.lastCommand(1) != null);

        Intent show = new Intent(CoreData.application, SocketTimerListActivity.class).putExtra("dev_id", plug.id);
        SocketTimerListActivity list = Robolectric.buildActivity(SocketTimerListActivity.class, show).setup().get();
        final ListView rows = list.findViewById(R.id.lvTimerList);
        assertTrue(LoopbackApp.await(() -> rows.getChildCount() == 1, 8000));
        assertEquals(list.getString(R.string.turn_on),
                ((TextView) rows.getChildAt(0).findViewById(R.id.tv_countdown_task_name)).getText().toString());

        // edit: the editor opens on the stored timer, keeps its action and saves the new time
        rows.getChildAt(0).findViewById(R.id.iv_settings).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(added.currUtc, edit.getLongExtra("start_with_id", 0));
        EditCountdownActivity editor = Robolectric.buildActivity(EditCountdownActivity.class, edit).setup().get();
        assertEquals(list.getString(R.string.turn_on),
                ((TextView) editor.findViewById(R.id.tvCountdownDo)).getText().toString());
        editor.onTimeSet(null, 0, 2, 0);
        editor.findViewById(R.id.btnSave).performClick();
        assertTrue(LoopbackApp.await(() -> CoreData.timerController.storedTimers.size() == 1
                && !CoreData.timerController.storedTimers.containsKey(added.currUtc), 8000));
        final TimerController.TimerNode edited = onlyNode();
        assertEquals(120, edited.alarmTime);
        assertEquals(0, edited.taskId);

        // off with the row's switch (kept off when the list opens again), then on again
        list = Robolectric.buildActivity(SocketTimerListActivity.class, show).setup().get();
        ListView rows2 = list.findViewById(R.id.lvTimerList);
        assertTrue(LoopbackApp.await(() -> rows2.getChildCount() == 1, 8000));
        final TimerController.CountdownItem shown = (TimerController.CountdownItem) rows2.getAdapter().getItem(0);
        assertTrue(shown.isOn);
        tapSwitch(rows2.getChildAt(0));
        assertTrue(LoopbackApp.await(() -> !shown.isOn, 8000));
        list = Robolectric.buildActivity(SocketTimerListActivity.class, show).setup().get();
        final ListView rows3 = list.findViewById(R.id.lvTimerList);
        assertTrue(LoopbackApp.await(() -> rows3.getChildCount() == 1, 8000));
        final TimerController.CountdownItem item = (TimerController.CountdownItem) rows3.getAdapter().getItem(0);
        assertFalse(item.isOn);
        before = plug.received.size();
        tapSwitch(rows3.getChildAt(0));
        // the add task marks the item on just before it stores the new node
        assertTrue(LoopbackApp.await(() -> item.isOn && CoreData.timerController.storedTimers.containsKey(item.currentUtc), 8000));
        assertTrue("the timer is written again", plug.received.size() > before);
        final long key = item.currentUtc;

        // delete: the row and the stored timer go
        rows3.getChildAt(0).findViewById(R.id.iv_del).performClick();
        assertTrue(LoopbackApp.await(() -> rows3.getAdapter().getCount() == 0, 8000));
        assertFalse(CoreData.timerController.storedTimers.containsKey(key));
        assertNotNull(plug.lastCommand(1));
    }

    @Test
    public void alarmEditorKeepsItsDaysOnAddAndItsActionOnEdit() throws Exception {
        Intent add = new Intent(CoreData.application, EditAlarmActivity.class).putExtra("dev_id", plug.id);
        EditAlarmActivity adder = Robolectric.buildActivity(EditAlarmActivity.class, add).setup().get();
        adder.onTimeSet(null, 7, 30);
        adder.findViewById(R.id.btn1).performClick();
        adder.findViewById(R.id.btn3).performClick();
        adder.findViewById(R.id.cbRepeat).performClick();
        adder.findViewById(R.id.rlDo).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        adder.findViewById(R.id.btnSave).performClick();
        assertTrue(LoopbackApp.await(() -> CoreData.timerController.storedTimers.size() == 1, 8000));
        TimerController.TimerNode added = onlyNode();
        assertEquals("repeat, Monday and Wednesday", (byte) 0x85, added.repeatPattern);
        assertEquals(27000, added.alarmTime);

        Intent edit = new Intent(add).putExtra("start_with_id", added.currUtc);
        EditAlarmActivity editor = Robolectric.buildActivity(EditAlarmActivity.class, edit).setup().get();
        assertEquals(editor.getString(R.string.turn_on), ((TextView) editor.findViewById(R.id.tvDo)).getText().toString());
        assertEquals("07:30", ((TextView) editor.findViewById(R.id.tvAlarmTime)).getText().toString());
        assertTrue(((CheckBox) editor.findViewById(R.id.cbRepeat)).isChecked());
    }
}
