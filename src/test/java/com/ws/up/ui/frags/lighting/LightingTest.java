package com.ws.up.ui.frags.lighting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ws.stubs.WifiDeviceStub;
import com.ws.up.R;
import com.ws.up.ui.frags.Screens;
import com.ws.xlight.LoopbackApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The music-lighting screen (fragment 15) sends its speaker act to group 0. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoopbackApp.class)
public class LightingTest {
    WifiDeviceStub bulb;

    @Before
    public void setUp() throws Exception {
        bulb = Screens.startBulb();
        Screens.joinBulb(bulb);
    }

    @After
    public void tearDown() {
        Screens.closeAll();
        bulb.close();
    }

    @Test
    public void advancedSendsTheSpeakerActWithTheBarLevels() throws Exception {
        LightingFragment f = (LightingFragment) Screens.open(15);
        f.getView().findViewById(R.id.advanced).performClick();
        assertTrue(LoopbackApp.await(() -> bulb.lastCommand(129) != null, 5000));
        // speed, repeat (advanced), cycleOn, cycleOff, cycleCount, red, green, blue: the bars' defaults
        byte[] body = bulb.lastCommand(129).body;
        assertArrayEquals(new byte[]{127, 1, 127, 1, 0, (byte) 255, 127, 127},
                Arrays.copyOfRange(body, body.length - 11, body.length - 3));
        // the bulb's answer is the one result shown
        assertTrue(LoopbackApp.await(() -> ShadowToast.shownToastCount() > 0, 5000));
        assertEquals("Send succ!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
