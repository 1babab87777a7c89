package com.ws.up.ui.frags.draw;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ws.stubs.WifiDeviceStub;
import com.ws.up.R;
import com.ws.up.ui.frags.Screens;
import com.ws.utils.Util;
import com.ws.xlight.LoopbackApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The colour screens: the colour wheel (fragment 7) and the camera picker (fragment 14). */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoopbackApp.class)
public class DrawTest {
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

    /** The colour the bulb should show for a hue at full saturation and brightness. */
    static int[] rgbOf(double hue) {
        Util.UIColor c = new Util.UIColor(hue, 1.0, 1.0);
        return new int[]{c.red(), c.green(), c.blue()};
    }

    @Test
    public void hueBlockSendsItsColour() throws Exception {
        ColorDrawFragment f = (ColorDrawFragment) Screens.open(7);
        f.getView().findViewById(5).performClick();
        assertTrue(LoopbackApp.await(() -> Arrays.equals(rgbOf(4 / 14.0), Arrays.copyOf(bulb.color, 3)), 5000));
    }

    @Test
    public void cameraFrameSendsItsCentreColour() throws Exception {
        DrawPhotoFragment f = (DrawPhotoFragment) Screens.open(14);
        SurfaceView sv = (SurfaceView) f.getView().findViewById(R.id.photo_cam);
        SurfaceHolder holder = sv.getHolder();
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, 0, 4, 2);
        }
        Camera.Parameters p = f.camera.getParameters();
        p.setPreviewSize(4, 2);
        f.camera.setParameters(p);
        // NV21, 4x2: luma 82 everywhere, then one V,U row; (82, V 240, U 90) is about pure red
        byte[] frame = {82, 82, 82, 82, 82, 82, 82, 82, (byte) 240, 90, (byte) 240, 90};
        shadowOf(f.camera).invokePreviewCallback(frame);
        assertTrue(LoopbackApp.await(() -> bulb.color[0] > 200 && bulb.color[1] < 60 && bulb.color[2] < 60, 5000));
    }
}
