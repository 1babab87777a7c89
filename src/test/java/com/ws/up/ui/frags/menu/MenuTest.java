package com.ws.up.ui.frags.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ws.up.R;
import com.ws.up.StartRun;
import com.ws.up.base.services.PhoneStateDetector;
import com.ws.up.frame.CoreData;
import com.ws.up.ui.activity.ContainerActivity;
import com.ws.up.ui.activity.MainActivity;
import com.ws.up.ui.frags.Screens;
import com.ws.up.ui.view.SimpleSwitch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.stream.Stream;

/** The Interaction, Scene and Settings tabs and the user guide, as MainActivity and ContainerActivity host them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartRun.RunApp.class, qualifiers = "w360dp-h640dp")
public class MenuTest {

    @After
    public void closeBulb() {
        Screens.closeAll();
        StartRun.bulb.close();
    }

    static MainActivity mainOnTab(int tab) {
        Screens.closeAll();
        MainActivity main = Screens.openMain();
        ((ViewPager) main.findViewById(R.id.act_main_pager)).setCurrentItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static int openedId(MainActivity main, int tileId) {
        main.findViewById(tileId).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), next.getComponent().getClassName());
        return next.getIntExtra("fragment_id", 0);
    }

    @Test
    public void tilesOpenTheirFragmentIds() {
        MainActivity main = mainOnTab(1);
        assertEquals(8, openedId(main, R.id.img_frag_interaction_bounce));
        assertEquals(10, openedId(main, R.id.img_frag_interaction_baby_love_color));
        assertEquals(11, openedId(main, R.id.img_frag_interaction_heart_beat));
        assertEquals(1, openedId(main, R.id.img_frag_interaction_shake));

        main = mainOnTab(2);
        assertEquals(22, openedId(main, R.id.img_frag_scene_breathe));
        assertEquals(5, openedId(main, R.id.img_frag_scene_day_night));
        assertEquals(3, openedId(main, R.id.img_frag_scene_timing));
        assertEquals(6, openedId(main, R.id.img_frag_group));
        assertEquals(2, openedId(main, R.id.img_frag_scene_music));
    }

    @Test
    public void settingsSwitchChangesItsSettingAndMonitor() throws Exception {
        MainActivity main = mainOnTab(3);
        SimpleSwitch sms = (SimpleSwitch) main.findViewById(R.id.should_enable_sms_check).findViewById(R.id.on_off);
        assertEquals(1, sms.getStatus());
        // Robolectric drops registered receivers between tests while the CoreData singleton lives
        // on, so the receiver, which counts itself registered, is registered again.
        if (smsReceivers().count() == 0) {
            Field detector = PhoneStateDetector.class.getDeclaredField("smsReceiver");
            detector.setAccessible(true);
            Object receiver = detector.get(CoreData.getInstance().taskManager.phoneStateDetector);
            Field registered = receiver.getClass().getDeclaredField("registered");
            registered.setAccessible(true);
            registered.set(receiver, false);
            CoreData.getInstance().taskManager.phoneStateDetector.setSmsReceiverEnabled(true);
        }

        View bg = sms.findViewById(R.id.bg_on);
        long t = SystemClock.uptimeMillis();
        // a swipe to the on side leaves it on
        bg.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bg.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 58, 5, 0));
        bg.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 60, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CoreData.getInstance().uiConfig.enableSmsDetect);
        assertEquals(1, sms.getStatus());

        bg.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bg.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(CoreData.getInstance().uiConfig.enableSmsDetect);
        assertEquals(3, sms.getStatus());
        assertEquals(0, smsReceivers().count());
    }

    static Stream<ShadowApplication.Wrapper> smsReceivers() {
        return shadowOf(CoreData.application).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof PhoneStateDetector.SmsStateReceiver);
    }

    @Test
    public void guideLastPageClosesAndMarksTheFirstRunDone() {
        CoreData.getInstance().sysConfig.setWelcomePageDisplayed(false);
        WelcomeFragment.setWelcomeType(1);
        ActivityController<ContainerActivity> guide = Robolectric.buildActivity(ContainerActivity.class,
                new Intent().putExtra("fragment_id", 13)).setup();
        ViewPager pager = (ViewPager) guide.get().findViewById(R.id.intro_pics);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();

        for (int i = 0; i < pager.getChildCount(); ++i)
            if (pager.getChildAt(i).hasOnClickListeners()) pager.getChildAt(i).performClick();
        assertTrue(guide.get().isFinishing());
        guide.pause();
        assertFalse(CoreData.getInstance().sysConfig.shouldShowWelcomePage());
    }
}
