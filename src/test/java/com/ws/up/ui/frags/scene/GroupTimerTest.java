package com.ws.up.ui.frags.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.ui.frags.Screens;
import com.ws.up.ui.view.SimpleSwitch;
import com.ws.xlight.LoopbackApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The timer list (3) on a protocol-2 bulb: timers go through TimerController and its stored nodes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoopbackApp.class)
public class GroupTimerTest extends Screens.WithBulb {
    @Override
    protected int protocol() {
        return 2;
    }

    @Test
    public void alarmIsAddedEditedTurnedOffAndDeleted() throws Exception {
        final TimerFragment f = (TimerFragment) Screens.open(3);
        f.getView().findViewById(R.id.btn_add_timer_task).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TimerTest.edit(f, "Wake", "7", "30", "0", true);
        assertTrue(LoopbackApp.await(() -> TimerTest.row(f, "Wake") != null, 10000));
        assertEquals(1, bulb.timers.size());
        assertEquals(1, CoreData.timerController.storedTimers.size());

        // Editing deletes the old device timer and writes the new one under a new key.
        ListView lv = (ListView) f.getView().findViewById(R.id.lv_countdown);
        shadowOf(Looper.getMainLooper()).idle();
        TimerTest.rowView(lv, "Wake").findViewById(R.id.iv_settings).performClick();
        TimerTest.edit(f, "Wake up", "8", "0", "0", false);
        assertTrue(LoopbackApp.await(() -> TimerTest.row(f, "Wake up") != null && TimerTest.row(f, "Wake") == null, 10000));
        assertEquals(1, bulb.timers.size());
        assertEquals(1, CoreData.timerController.storedTimers.size());

        // Off deletes it on the device and keeps it in the list as off; delete drops it.
        shadowOf(Looper.getMainLooper()).idle();
        ((SimpleSwitch) TimerTest.rowView(lv, "Wake up").findViewById(R.id.ss_start_stop)).setStatus(2);
        assertTrue(LoopbackApp.await(() -> bulb.timers.isEmpty(), 10000));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TimerTest.row(f, "Wake up").isOn);
        assertEquals(3, ((SimpleSwitch) TimerTest.rowView(lv, "Wake up").findViewById(R.id.ss_start_stop)).getStatus());
        TimerTest.rowView(lv, "Wake up").findViewById(R.id.iv_del).performClick();
        assertTrue(LoopbackApp.await(() -> TimerTest.row(f, "Wake up") == null, 10000));
        assertNull(TimerTest.row(f, "Wake"));
    }
}
