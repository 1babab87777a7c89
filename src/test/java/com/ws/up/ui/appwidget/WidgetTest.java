package com.ws.up.ui.appwidget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.ws.stubs.WifiDeviceStub;
import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.ui.service.MusicPlayService;
import com.ws.xlight.LoopbackApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The home-screen widget: each button, pressed on the views the previous press pushed, sends
 * its command to the stand-in bulb on loopback or its action to the music service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoopbackApp.class)
public class WidgetTest {
    /** The system media store with two tracks longer than 10 s. */
    public static class Media extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(columns);
            if (uri.toString().contains("external")) {
                c.addRow(new Object[]{1, "a", "one", "one.mp3", "/music/one.mp3", "60000", "x"});
                c.addRow(new Object[]{2, "b", "two", "two.mp3", "/music/two.mp3", "60000", "x"});
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private WifiDeviceStub bulb;

    @Before
    public void setUp() throws Exception {
        // A bulb of its own: the app's core lives on from test to test in this JVM.
        bulb = new WifiDeviceStub(WifiDeviceStub.validId(0x574400000000L | (System.nanoTime() & 0xFFFFFF)),
                WifiDeviceStub.BULB).start();
        CoreData.getInstance().connManager.startScan(5000);
        assertTrue("the bulb joins group 0", LoopbackApp.await(
                () -> CoreData.getFirstGroup().findItem(new UniId(bulb.id)) != null, 10000));
    }

    @After
    public void tearDown() {
        bulb.close();
    }

    /** Presses a button on what the widget shows, then shows what that press pushed. */
    private static View press(View shown, int button, XlightWidgetProvider receiver) throws Exception {
        // As a hand presses: the group drops a command sent within 120 ms of the last (Group.throttle).
        Thread.sleep(200);
        assertTrue(shown.findViewById(button).performClick());
        // The receiver takes the broadcast and starts new views, then waits until the press has
        // pushed them (they then hold the button intents again).
        shadowOf(Looper.getMainLooper()).idle();
        LoopbackApp.await(() -> receiver.views != null && pushed(receiver).findViewById(button).hasOnClickListeners(), 3000);
        return pushed(receiver);
    }

    private static View pushed(XlightWidgetProvider receiver) {
        return receiver.views.apply(CoreData.application, new FrameLayout(CoreData.application));
    }

    @Test
    public void eachButtonSendsItsCommandOnEveryPress() throws Exception {
        LoopbackApp app = (LoopbackApp) CoreData.application;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Media.class, "media");
        for (String track : new String[]{"/music/one.mp3", "/music/two.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        MusicPlayService service = Robolectric.setupService(MusicPlayService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MusicPlayService.class),
                new ComponentName(app, MusicPlayService.class), service.onBind(null));

        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(XlightWidgetProvider.class, R.layout.app_widget);
        View shown = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        // The app's receiver for the button broadcasts (a new one on a device, one here).
        XlightWidgetProvider receiver = (XlightWidgetProvider) shadowOf(app)
                .getReceiversForIntent(new Intent(XlightWidgetProvider.actionNames[0])).get(0);

        shown = press(shown, R.id.iv_on, receiver);
        assertTrue("on", LoopbackApp.await(() -> bulb.on, 5000));
        shown = press(shown, R.id.iv_off, receiver);
        assertTrue("off", LoopbackApp.await(() -> !bulb.on, 5000));
        shown = press(shown, R.id.iv_cw, receiver);
        assertTrue("first white point", LoopbackApp.await(() -> bulb.on && bulb.color[0] == 0 && bulb.color[3] + bulb.color[4] > 0, 5000));
        shown = press(shown, R.id.iv_rgb, receiver);
        assertTrue("first hue: red", LoopbackApp.await(() -> bulb.color[0] == 255 && bulb.color[1] == 0 && bulb.color[2] == 0, 5000));

        // The first music press binds the service, which loads the playlist and resumes the last track.
        shown = press(shown, R.id.iv_play_pause, receiver);
        assertTrue(LoopbackApp.await(() -> XlightWidgetProvider.musicService == service && service.getPlaylistSize() == 2
                && service.isPlaying() && service.getCurrentIndex() == 0, 5000));
        shown = press(shown, R.id.iv_next, receiver);
        assertTrue("next track", LoopbackApp.await(() -> service.getCurrentIndex() == 1, 5000));
        shown = press(shown, R.id.iv_play_pause, receiver);
        assertTrue("pause", LoopbackApp.await(() -> !service.isPlaying(), 5000));
        press(shown, R.id.iv_play_pause, receiver);
        assertTrue("play", LoopbackApp.await(service::isPlaying, 5000));
    }
}
