package com.ws.up.ui.frags.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ws.up.R;
import com.ws.up.frame.devices.slaves.TimerController.CountdownItem;
import com.ws.up.ui.activity.ContainerActivity;
import com.ws.up.ui.frags.Screens;
import com.ws.up.ui.view.SimpleSwitch;
import com.ws.xlight.LoopbackApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

/** The timer list (3) with its alarm (18) and countdown (17) editors, on a protocol-3 bulb (timer slots). */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoopbackApp.class)
public class TimerTest extends Screens.WithBulb {
    /** Runs the editor the list started for a result, fills it in, saves, and hands the result back. */
    static void edit(TimerFragment list, String name, String h, String m, String s, boolean monday) {
        Activity host = list.getActivity();
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        ContainerActivity editor = Robolectric.buildActivity(ContainerActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View v = editor.findViewById(R.id.frag_placer);
        ((EditText) v.findViewById(started.getIntExtra("fragment_id", 0) == 18
                ? R.id.edt_alarm_task_name : R.id.edt_countdown_task_name)).setText(name);
        ((EditText) v.findViewById(R.id.edt_hour)).setText(h);
        ((EditText) v.findViewById(R.id.edt_minute)).setText(m);
        ((EditText) v.findViewById(R.id.edt_second)).setText(s);
        if (monday) {
            v.findViewById(R.id.tv_mon).performClick();
        }
        v.findViewById(R.id.tv_add_op).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(host).receiveResult(started, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    }

    static CountdownItem row(TimerFragment f, String name) {
        for (int i = 0; i < f.timerAdapter.getCount(); i++) {
            CountdownItem item = (CountdownItem) f.timerAdapter.getItem(i);
            if (name.equals(item.taskName)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void alarmAndCountdownReachTheBulbAndTheListThenEditToggleDelete() throws Exception {
        // An alarm is set and shown in local time: a zone away from UTC tells the two apart.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        final TimerFragment f = (TimerFragment) Screens.open(3);
        f.getView().findViewById(R.id.btn_add_timer_task).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        edit(f, "Nap", "0", "20", "0", false);
        assertTrue(LoopbackApp.await(() -> row(f, "Nap") != null, 10000));
        assertEquals(1, bulb.slots.size());
        assertEquals(0, row(f, "Nap").taskType);
        assertEquals(20 * 60, row(f, "Nap").countdownSeconds);

        // A Monday alarm on the other side of 08:00 local (UTC midnight) from now: its day in UTC
        // is not its local day.
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY) >= 8 ? 7 : 20;
        f.getView().findViewById(R.id.btn_add_timer_task).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        edit(f, "Wake", String.valueOf(hour), "30", "0", true);
        assertTrue(LoopbackApp.await(() -> row(f, "Wake") != null, 10000));
        assertEquals(2, bulb.slots.size());
        CountdownItem alarm = row(f, "Wake");
        assertEquals(1, alarm.taskType);
        assertEquals(hour * 3600 + 30 * 60, alarm.countdownSeconds);
        assertEquals(1, alarm.repeatPattern & 1);
        // The bulb is told to fire it on the next local Monday.
        Calendar fire = Calendar.getInstance();
        fire.setTimeInMillis(bulb.fires.get((int) alarm.timerId));
        assertEquals(Calendar.MONDAY, fire.get(Calendar.DAY_OF_WEEK));
        assertEquals(hour * 60 + 30, fire.get(Calendar.HOUR_OF_DAY) * 60 + fire.get(Calendar.MINUTE));
        assertTrue(fire.after(now) && fire.getTimeInMillis() - now.getTimeInMillis() <= 7 * 24 * 3600 * 1000L);

        // Edit the alarm, in the second slot: the editor opens with its time and weekdays, its own slot is rewritten.
        ListView lv = (ListView) f.getView().findViewById(R.id.lv_countdown);
        shadowOf(Looper.getMainLooper()).idle();
        int slot = row(f, "Wake").timerId;
        rowView(lv, "Wake").findViewById(R.id.iv_settings).performClick();
        Intent editIntent = shadowOf(f.getActivity()).peekNextStartedActivityForResult().intent;
        assertEquals(hour * 3600 + 30 * 60, editIntent.getLongExtra("task_time", 0));
        assertEquals(1, editIntent.getByteExtra("task_rep", (byte) 0) & 1);
        edit(f, "Wake up", "8", "0", "0", false);
        assertTrue(LoopbackApp.await(() -> row(f, "Wake up") != null, 10000));
        assertEquals(slot, row(f, "Wake up").timerId);
        assertEquals(2, bulb.slots.size());
        assertEquals(null, row(f, "Wake"));
        assertEquals(1, row(f, "Wake up").repeatPattern & 1);

        // Turn it off, then delete the countdown.
        shadowOf(Looper.getMainLooper()).idle();
        ((SimpleSwitch) rowView(lv, "Wake up").findViewById(R.id.ss_start_stop)).setStatus(2);
        assertTrue(LoopbackApp.await(() -> row(f, "Wake up") != null && !row(f, "Wake up").isOn, 10000));
        shadowOf(Looper.getMainLooper()).idle();
        rowView(lv, "Nap").findViewById(R.id.iv_del).performClick();
        assertTrue(LoopbackApp.await(() -> row(f, "Nap") == null, 10000));
        assertNotNull(row(f, "Wake up"));
        assertFalse(row(f, "Wake up").isOn);
        assertTrue(bulb.slots.isEmpty());
    }

    static View rowView(ListView lv, String name) {
        for (int i = 0; i < lv.getChildCount(); i++) {
            CountdownItem item = (CountdownItem) lv.getItemAtPosition(lv.getFirstVisiblePosition() + i);
            if (name.equals(item.taskName)) {
                return lv.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }
}
