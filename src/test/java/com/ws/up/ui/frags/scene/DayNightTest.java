package com.ws.up.ui.frags.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.up.ui.frags.Screens;
import com.ws.up.ui.view.SimpleSwitch;
import com.ws.xlight.LoopbackApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Day/night (5) on a protocol-2 bulb: the switch writes the wake-up and sleep timers, and deletes them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoopbackApp.class)
public class DayNightTest extends Screens.WithBulb {
    @Override
    protected int protocol() {
        return 2;
    }

    @Test
    public void switchWritesAndDeletesTheTwoTimers() throws Exception {
        final DayNightFragment f = (DayNightFragment) Screens.open(5);
        final ListView lv = (ListView) f.getView().findViewById(R.id.lv_daynight);
        assertTrue(LoopbackApp.await(() -> lv.getChildCount() == 1, 5000));
        final UniId id = new UniId(bulb.id);
        final SimpleSwitch sw = (SimpleSwitch) lv.getChildAt(0).findViewById(R.id.ss_start_stop);
        sw.setStatus(0);
        // The switch shows on (1) once both timers are written.
        assertTrue(LoopbackApp.await(() -> sw.getStatus() == 1 && on(id, true), 15000));
        assertEquals(2, bulb.timers.size());
        shadowOf(Looper.getMainLooper()).idle();
        sw.setStatus(2);
        assertTrue(LoopbackApp.await(() -> sw.getStatus() == 3 && on(id, false), 15000));
        assertEquals(0, bulb.timers.size());
    }

    /** Both day/night nodes of the device exist and are on (or both off). */
    static boolean on(UniId id, boolean on) {
        TimerController.TimerNode a = CoreData.timerController.findOnNode(id), b = CoreData.timerController.findOffNode(id);
        return a != null && b != null && a.isOn == on && b.isOn == on;
    }

}
