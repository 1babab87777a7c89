package com.ws.up.ui.frags.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.group.Group;
import com.ws.up.ui.frags.Screens;
import com.ws.xlight.LoopbackApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The group editor (16) stores a group; the group list (6) switches and colours it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoopbackApp.class)
public class GroupListTest extends Screens.WithStandInBulb {
    static MotionEvent touch(int action, float x) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 5, 0);
    }

    @Test
    public void groupIsCreatedSwitchedAndColoured() throws Exception {
        BaseDevice d = Screens.findBulb(bulb);
        GroupEditFragment edit = (GroupEditFragment) Screens.open(16);
        ListView bulbs = (ListView) edit.getView().findViewById(R.id.bulbs_available);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, bulbs.getChildCount());
        ((EditText) edit.getView().findViewById(R.id.edt_group_name)).setText("Lounge");
        bulbs.getChildAt(0).performClick();
        edit.getView().findViewById(R.id.tv_add_op).performClick();
        assertTrue(edit.getActivity().isFinishing());
        Group group = CoreData.getInstance().groupManager.getGroup(16777216);
        assertEquals("Lounge", group.getName());
        assertTrue(group.containsItem(d.getId()));

        GroupListFragment list = (GroupListFragment) Screens.open(6);
        final ListView rows = (ListView) list.getView().findViewById(R.id.group_list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).findViewById(R.id.indicator).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        rows.getChildAt(0).findViewById(R.id.btn_group_on).performClick();
        assertTrue(LoopbackApp.await(() -> bulb.on, 5000));
        rows.getChildAt(0).findViewById(R.id.btn_group_off).performClick();
        assertTrue(LoopbackApp.await(() -> !bulb.on, 5000));

        // Drag on the colour strip to a third of its width: hue 120, green.
        View track = rows.getChildAt(0).findViewById(R.id.full_color_picker);
        int[] at = new int[2];
        track.getLocationOnScreen(at);
        track.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0));
        float x = at[0] + (track.getWidth() - rows.getChildAt(0).findViewById(R.id.divider).getWidth() / 2) / 3f;
        rows.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x));
        assertTrue(LoopbackApp.await(() -> bulb.on && bulb.color[1] == 255, 5000));
        assertTrue(Arrays.toString(bulb.color), bulb.color[0] < 10 && bulb.color[2] < 10);
    }
}
