package com.ws.up.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.ws.xlight.LoopbackApp.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ws.up.R;
import com.ws.up.StartRun;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.group.GroupCtrlItem;
import com.ws.up.ui.frags.Screens;
import com.ws.up.ui.frags.faq.FaqFragment;
import com.ws.up.ui.frags.menu.WelcomeFragment;
import com.ws.xlight.LoopbackApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** Start, main screen header and colour tab, and the fragment host, with the stand-in bulb on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartRun.RunApp.class, qualifiers = "w360dp-h640dp")
public class MainScreenTest {

    @After
    public void closeBulb() {
        Screens.closeAll();
        StartRun.bulb.close();
    }

    /** The stand-in bulb, once found, put in group 0 as the bulb list would, and connected. */
    static void bulbInGroup0() throws InterruptedException {
        BaseDevice dev = LoopbackApp.discover(StartRun.bulb);
        if (!CoreData.getFirstGroup().containsItem(dev.getId()))
            CoreData.getFirstGroup().addItem(new GroupCtrlItem(dev));
        assertTrue("bulb connected", await(() -> CoreData.countConnectedDevices() > 0, 15000));
    }

    static void tap(View v, float x) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 1, 0));
    }

    @Test
    public void startOpensMainThenTheGuideOnAFirstRun() {
        CoreData.getInstance().sysConfig.setWelcomePageDisplayed(false);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Most recent first: the guide (13) was started last, on top of MainActivity.
        Intent guide = shadowOf(launch).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(13, guide.getIntExtra("fragment_id", 0));
        assertEquals(MainActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, WelcomeFragment.getWelcomeType());
        // The preface waited for the core (status 3) and closed.
        assertTrue(launch.isFinishing());
    }

    @Test
    public void headerAllOnReachesTheBulb() throws Exception {
        MainActivity main = Screens.openMain();
        bulbInGroup0();
        StartRun.bulb.on = false;

        main.findViewById(R.id.ivOn).performClick();
        assertTrue(await(() -> StartRun.bulb.on, 5000));
    }

    @Test
    public void colourPresetAndSliderSendTheirColour() throws Exception {
        MainActivity main = Screens.openMain();
        bulbInGroup0();
        main.findViewById(R.id.ivExitBubbleMode).performClick();
        main.findViewById(R.id.ivColorMode).performClick();
        Thread.sleep(300);
        // Each circle shows its own preset colour.
        ImageView first = main.findViewById(R.id.bt1).findViewById(R.id.view);
        ImageView green = main.findViewById(R.id.bt4).findViewById(R.id.view);
        assertNotEquals(first.getDrawable().getColorFilter(), green.getDrawable().getColorFilter());

        // Preset 4 is green (0x3BD142).
        main.findViewById(R.id.bt4).findViewById(R.id.view).performClick();
        assertTrue(await(() -> StartRun.bulb.color[1] > 2 * Math.max(StartRun.bulb.color[0], StartRun.bulb.color[2]), 5000));
        Thread.sleep(300);

        // The hue slider released at its left end: hue 0, red.
        tap(main.findViewById(R.id.csColorLevel), 0);
        assertTrue(await(() -> StartRun.bulb.color[0] > 0 && StartRun.bulb.color[1] == 0 && StartRun.bulb.color[2] == 0, 5000));

        // White mode and back restores preset 4, and the brightness bar then sends that green too.
        Thread.sleep(300);
        main.findViewById(R.id.ivColorMode).performClick();
        Thread.sleep(300);
        main.findViewById(R.id.ivColorMode).performClick();
        assertTrue(await(() -> StartRun.bulb.color[1] > 2 * Math.max(StartRun.bulb.color[0], StartRun.bulb.color[2]), 5000));
        Thread.sleep(300);
        StartRun.bulb.color = new int[5];
        View gray = main.findViewById(R.id.csGrayLevel);
        tap(gray, gray.getWidth() * 0.9f);
        assertTrue(await(() -> StartRun.bulb.color[1] > 2 * Math.max(StartRun.bulb.color[0], StartRun.bulb.color[2]), 5000));
    }

    @Test
    public void hostOpensTheFragmentOfItsIdAndTheFaqExpands() throws Exception {
        ContainerActivity host = Robolectric.buildActivity(ContainerActivity.class,
                new Intent().putExtra("fragment_id", 19)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.currentFragment instanceof FaqFragment);

        View row = ((android.widget.ListView) host.findViewById(R.id.faq_list)).getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.text).getVisibility());
        row.findViewById(R.id.title).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.text).getVisibility());
    }
}
