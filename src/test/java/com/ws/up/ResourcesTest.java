package com.ws.up;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.ws.up.frame.devices.slaves.TimerController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest
{
    /** Each layout names only view classes that exist, with attributes they accept. */
    @Test
    public void everyLayoutInflates() throws Exception
    {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.R.style.Theme_Holo_Light_NoActionBar);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failed = new ArrayList<>();
        for (Field layout : R.layout.class.getFields())
        {
            try
            {
                inflater.inflate(layout.getInt(null), new FrameLayout(context), false);
            }
            catch (RuntimeException e)
            {
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                failed.add(layout.getName() + ": " + cause);
            }
        }
        assertEquals(new ArrayList<String>(), failed);
    }

    /** The drawables that code decodes as bitmaps (BitmapFactory, openRawResource) stay bitmaps. */
    @Test
    public void decodedDrawablesAreBitmaps()
    {
        for (int id : new int[] {R.drawable.bubbles_0_7, R.drawable.num_circle_light, R.drawable.meter_dial,
                R.drawable.customed_breath_icon, R.drawable.breath_sunset})
        {
            assertNotNull(BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), id));
        }
    }

    /** The timer action spinner position is the action id, so timer_tasks follows getPresetName. */
    @Test
    public void timerTasksFollowPresetIds()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        String[] tasks = activity.getResources().getStringArray(R.array.timer_tasks);
        assertEquals(10, tasks.length);
        for (int id = 0; id < tasks.length; id++)
        {
            assertEquals(TimerController.getPresetName(id, activity), tasks[id]);
        }
    }
}
