package com.ws.up.ui.frags.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.ws.commons.proto.binary.EncryptedPacket;
import com.ws.stubs.GameServerStub;
import com.ws.stubs.WifiDeviceStub;
import com.ws.up.R;
import com.ws.up.base.codec.PacketBuilder;
import com.ws.up.base.comm.CommAddr;
import com.ws.up.frame.devices.game.GameClient;
import com.ws.up.ui.frags.Screens;
import com.ws.utils.IdGenerator;
import com.ws.utils.Util;
import com.ws.utils.camera.HeartBeatView;
import com.ws.utils.meter.AudioLevelMeter;
import com.ws.xlight.LoopbackApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;

/** The games: colour quiz (10), heart rate (11), pinch-bomb (8) on one and two phones, roar (9), shake (1). */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoopbackApp.class)
public class GamesTest {
    WifiDeviceStub bulb;
    GameServerStub gameServer;
    static int gamePort;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        // the pinch-bomb screen joins the game server: never the code's own address; each test's
        // server has the first one's port, as a phone has one game server (the app keeps its connection)
        gameServer = new GameServerStub(gamePort);
        gamePort = gameServer.getPort();
        GameClient.serverHost = "127.0.0.1";
        GameClient.serverPort = gameServer.getPort();
        bulb = Screens.startBulb();
        Screens.joinBulb(bulb);
    }

    @After
    public void tearDown() {
        Screens.closeAll();
        GameClient.instance.stop();
        bulb.close();
        gameServer.close();
    }

    static int[] rgbOf(double hue) {
        Util.UIColor c = new Util.UIColor(hue, 1.0, 1.0);
        return new int[]{c.red(), c.green(), c.blue()};
    }

    boolean bulbShows(int[] rgb) throws InterruptedException {
        return LoopbackApp.await(() -> Arrays.equals(rgb, Arrays.copyOf(bulb.color, 3)), 5000);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String shareMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void colourQuizShowsTheAnswerAndMovesOnWhenRight() throws Exception {
        BabyColorFragment f = (BabyColorFragment) Screens.open(10);
        assertTrue(bulbShows(rgbOf(f.progressStops[f.currentIndex])));
        int[] ids = {R.id.red, R.id.orange, R.id.yellow, R.id.green, R.id.cyan, R.id.blue, R.id.purple, R.id.pink};
        int before = bulb.received.size();
        f.getView().findViewById(ids[f.currentIndex]).performClick();
        // a right answer moves on after 1.5 s, and the new question lights the bulb again
        assertTrue(LoopbackApp.await(() -> bulb.received.size() > before, 5000));
    }

    @Test
    public void heartRateFromCameraPulsesTheBulbAndSharesTheAverage() throws Exception {
        HeartFragment f = (HeartFragment) Screens.open(11);
        f.getView().findViewById(R.id.start_butt).performClick();
        HeartBeatView view = (HeartBeatView) ((android.view.ViewGroup) f.getView().findViewById(R.id.camera_container)).getChildAt(0);
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback cb : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceChanged(holder, 0, 320, 240);
        Field cam = HeartBeatView.class.getDeclaredField("camera");
        cam.setAccessible(true);
        android.hardware.Camera camera = (android.hardware.Camera) cam.get(view);
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // a finger on the lens, its red pulsing with a 20-frame period: 75 BPM at 25 frames a second
        for (int i = 0; i < 400 && f.detecting && bulb.lastCommand(3) == null; i++) {
            Arrays.fill(frame, 0, size.width * size.height, (byte) (70 + 30 * Math.sin(2 * Math.PI * i / 20)));
            for (int k = size.width * size.height; k < frame.length; k += 2) {
                frame[k] = (byte) 200;
                frame[k + 1] = (byte) 90;
            }
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(40);
            idle(40);
        }
        assertTrue(LoopbackApp.await(() -> bulb.lastCommand(3) != null, 5000));
        f.startTime -= 20000;
        idle(20000);
        assertTrue(shareMessage(), shareMessage().matches("(?s).*\\b(7[0-9]|8[0-9])\\b.*"));
    }

    @Test
    public void pinchBombHitSendsItsColourAndTheRoundEndsWithItsScore() throws Exception {
        PinchBombFragment f = (PinchBombFragment) Screens.open(8);
        throwSprite(f, 3);
        assertTrue(bulbShows(rgbOf(3 / 6.0)));
        assertEquals(1, f.hitCount);
        // the round's 30 s are over
        f.startTime -= 31000;
        assertTrue(LoopbackApp.await(() -> f.startTime == 0, 3000));
        assertTrue(shareMessage(), shareMessage().contains("1"));
    }

    /** Drags the slot's sprite up from the barrel and lets go: a throw at the monkey. */
    static void throwSprite(PinchBombFragment f, int slot) {
        android.view.View sprite = f.dengImages[slot];
        long t = SystemClock.uptimeMillis();
        sprite.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        sprite.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
        idle(100);
        sprite.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
        idle(3000);
    }

    @Test
    public void twoClientsBindThroughTheServerAndAPinchReachesThePeer() throws Exception {
        PinchBombFragment f = (PinchBombFragment) Screens.open(8);
        // the peer phone: binds second, so the server hands it the first one's bind (its uid)
        DatagramSocket peer = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        peer.setSoTimeout(5000);
        InetSocketAddress server = new InetSocketAddress(InetAddress.getLoopbackAddress(), gameServer.getPort());
        send(peer, server, new byte[]{0});
        DatagramPacket in = new DatagramPacket(new byte[2048], 2048);
        peer.receive(in);
        assertTrue(in.getLength() >= 46);
        // the peer asks for the app's game state: same game, ready; the app is invited and accepts
        send(peer, server, readyRequest());
        assertTrue(LoopbackApp.await(() -> f.shareDialog != null && f.shareDialog.isShowing(), 5000));
        f.shareDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(2, GameClient.instance.playState);
        // a hit sends a pinch (strength 10, angle 0x65) to the peer through the server
        throwSprite(f, 0);
        int pinches = received(peer, new byte[]{3, 1, 0, 10, 0x65}, 1, 10000);
        peer.close();
        assertEquals(1, pinches);
        // the hit lights the bulb too; waiting for it keeps its send (and the group's 120 ms throttle) out of the next test
        assertTrue(bulbShows(rgbOf(0)));
    }

    @Test
    public void theGameScreenOpenedAgainIsBoundAndWiFiDevicesStillAnswer() throws Exception {
        // the peer phone binds first, so the server hands its uid (a bind) to the app: the waiting dialog
        DatagramSocket peer = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        InetSocketAddress server = new InetSocketAddress(InetAddress.getLoopbackAddress(), gameServer.getPort());
        PacketBuilder.UidCodec uid = new PacketBuilder.UidCodec();
        uid.kind = 0;
        uid.uid = IdGenerator.newId();
        byte[] bind = frame(new PacketBuilder(new CommAddr(gameServer.getPort(), new byte[]{127, 0, 0, 1}), true)
                .setPayloadCodec(uid).setChecksum().getPacket());
        send(peer, server, bind);
        PinchBombFragment first = (PinchBombFragment) Screens.open(8);
        assertTrue(LoopbackApp.await(() -> first.exitDialog != null && first.exitDialog.isShowing(), 5000));
        // the peer asks for the app's state, and the app's heartbeat answers: same game, ready
        send(peer, server, readyRequest());
        assertEquals(1, received(peer, stateRequest((byte) 1), 1, 5000));
        // the screen is left, and the peer's uid comes again (and is read) while no screen is there
        Screens.closeAll();
        send(peer, server, bind);
        // more than 10 s after the peer's last request, the screen opened again gets the next one
        Thread.sleep(11000);
        PinchBombFragment second = (PinchBombFragment) Screens.open(8);
        send(peer, server, bind);
        assertTrue(LoopbackApp.await(() -> second.exitDialog != null && second.exitDialog.isShowing(), 5000));
        // the new game's heartbeat asks the peer for its state every second, and the app still reads Wi-Fi devices
        int requests = received(peer, stateRequest((byte) -1), 3, 4500);
        peer.close();
        assertTrue("state requests: " + requests, requests >= 3);
        WifiDeviceStub plug = new WifiDeviceStub(WifiDeviceStub.PLUG).start();
        try {
            assertNotNull(LoopbackApp.discover(plug));
        } finally {
            plug.close();
        }
    }

    /** The peer's state request to the app: same game (pinch-bomb), ready. */
    byte[] readyRequest() {
        return frame(new PacketBuilder(new CommAddr(gameServer.getPort(), new byte[]{127, 0, 0, 1}), true)
                .setTarget((byte) 0, IdGenerator.newId()).setPayloadCodec(new PacketBuilder.AttrCodec((byte) 1, (byte) 1))
                .setChecksum().getPacket());
    }

    /** The app's pinch-bomb state request with this play state: body size 3, a state request, pinch-bomb (1), the state. */
    static byte[] stateRequest(byte playState) {
        return new byte[]{3, 1, 1, playState};
    }

    /** Counts the datagrams holding part that reach the peer, up to n or for ms. */
    static int received(DatagramSocket peer, byte[] part, int n, long ms) throws Exception {
        DatagramPacket in = new DatagramPacket(new byte[2048], 2048);
        int count = 0;
        for (long end = System.currentTimeMillis() + ms; count < n && System.currentTimeMillis() < end; ) {
            peer.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
            try {
                peer.receive(in);
            } catch (java.net.SocketTimeoutException e) {
                break;
            }
            if (indexOf(Arrays.copyOf(in.getData(), in.getLength()), part) >= 0) count++;
        }
        return count;
    }

    /** The outer frame the app's UDP connection puts around what it sends. */
    static byte[] frame(com.ws.up.base.packet.Packet p) {
        final byte[] inner = Arrays.copyOf(p.buffer, p.length);
        ByteBuffer b = EncryptedPacket.packWithoutKey(buf -> {
            buf.put(inner);
            return inner.length;
        }, true);
        b.flip();
        byte[] out = new byte[b.remaining()];
        b.get(out);
        return out;
    }

    static void send(DatagramSocket s, InetSocketAddress to, byte[] data) throws Exception {
        s.send(new DatagramPacket(data, data.length, to));
    }

    static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++)
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) return i;
        return -1;
    }

    @Test
    public void roarLevelDrivesTheBulbAndSharesThePeak() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                Arrays.fill(a, off, off + n, (short) 20000);
                return n;
            }
        });
        RoarFragment f = (RoarFragment) Screens.open(9);
        f.getView().findViewById(R.id.start_butt).performClick();
        Field meterField = RoarFragment.class.getDeclaredField("roarMeter");
        meterField.setAccessible(true);
        AudioLevelMeter meter = (AudioLevelMeter) meterField.get(f);
        Field rec = AudioLevelMeter.class.getDeclaredField("recorder");
        rec.setAccessible(true);
        meter.onPeriodicNotification((android.media.AudioRecord) rec.get(meter));
        idle(200);
        assertTrue(f.peakValue > 0);
        assertTrue(LoopbackApp.await(() -> bulb.lastCommand(3) != null, 5000));
        f.startTime -= 10000;
        idle(10000);
        assertTrue(shareMessage(), shareMessage().contains(Integer.toString((int) (f.peakValue / 100 * 16))));
    }

    @Test
    public void shakeSendsTheHueItPicked() throws Exception {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        ShakeDanceFragment f = (ShakeDanceFragment) Screens.open(1);
        f.getView().findViewById(R.id.img_shake_mini).performClick();
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{0, 0, 9.8f}).build());
        Thread.sleep(600);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{14, 0, 9.8f}).build());
        assertNotEquals(0.0, f.lastRandom, 0.0);
        assertTrue(bulbShows(rgbOf(f.lastRandom)));
    }
}
