package com.ws.up.ui.frags.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.StandardSlave.RGBCWContext.CustomedBreath;
import com.ws.up.ui.frags.Screens;
import com.ws.xlight.LoopbackApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The breath grid (22) and the breath editor (20): built-in and edited breaths reach group 0. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoopbackApp.class)
public class BreathTest extends Screens.WithBulb {
    /** The grid of the breath screen (the only child of its scroll view). */
    static ViewGroup grid() throws InterruptedException {
        final ViewGroup root = (ViewGroup) Screens.open(22).getView();
        final ViewGroup scroll = (ViewGroup) root.findViewById(R.id.svRoot);
        LoopbackApp.await(() -> ((ViewGroup) scroll.getChildAt(0)).getChildCount() > 0, 3000);
        return (ViewGroup) scroll.getChildAt(0);
    }

    @Test
    public void builtInAndEditedBreathsReachGroupZero() throws Exception {
        ViewGroup cells = grid();
        assertEquals(11, cells.getChildCount());
        cells.getChildAt(0).performClick();
        assertTrue(LoopbackApp.await(() -> bulb.lastCommand(3) != null, 5000));

        // A new breath: name it, add a node, colour the last node green (the bulb shows the preview), save.
        BreathEditFragment edit = (BreathEditFragment) Screens.open(20);
        ((TextView) edit.getView().findViewById(R.id.edit_breath_name)).setText("Forest");
        ListView nodes = (ListView) edit.getView().findViewById(R.id.edit_list);
        shadowOf(Looper.getMainLooper()).idle();
        nodes.getChildAt(0).findViewById(R.id.add_breath_node).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        nodes.getChildAt(1).findViewById(R.id.color_block).performClick();
        edit.colorPicker.setAngel(120);
        shadowOf(Looper.getMainLooper()).idle();
        // The bulb answers in the order it received: once it shows the green preview, the red one is behind it.
        assertTrue(LoopbackApp.await(() -> bulb.color[1] > 200, 5000));
        edit.getView().findViewById(R.id.confirm).performClick();
        edit.getView().findViewById(R.id.tv_add_op).performClick();
        CustomedBreath saved = (CustomedBreath) CoreData.getInstance().uiConfig.customedBreaths.getLast();
        assertEquals("Forest", saved.name);
        assertEquals(2, saved.nodes.size());
        assertEquals(1.0 / 3, ((CustomedBreath.NodeConf) saved.nodes.get(1)).hue, 0.01);

        // It shows as a twelfth cell and is sent when tapped.
        cells = grid();
        assertEquals(12, cells.getChildCount());
        bulb.color = new int[5];
        cells.getChildAt(11).performClick();
        assertTrue(LoopbackApp.await(() -> !Arrays.equals(new int[5], bulb.color), 5000));
        assertTrue(Arrays.toString(bulb.color), bulb.color[0] == 0 && bulb.color[1] > 200 && bulb.color[2] == 0);
    }
}
