package com.ws.up.ui.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.Visualizer;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.ui.activity.ContainerActivity;
import com.ws.up.ui.frags.Screens;
import com.ws.xlight.LoopbackApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/** Music (2) with MusicPlayService: playlist from storage, playback and music-to-light. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoopbackApp.class, shadows = MusicTest.CaptureRange.class)
public class MusicTest extends Screens.WithBulb {
    /** Robolectric leaves the visualizer's static capture limits unset; a phone reports these. */
    @Implements(Visualizer.class)
    public static class CaptureRange extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }
    }

    static MusicPlayService service;

    /** The phone's side: an empty media store, the service the fragment binds, the music screen. */
    public static ActivityController<ContainerActivity> openMusic() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getContentResolver()).setCursor(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new NoRows());
        shadowOf(app.getContentResolver()).setCursor(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new NoRows());
        service = Robolectric.buildService(MusicPlayService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlayService.class),
                service.onBind(null));
        return Robolectric.buildActivity(ContainerActivity.class, new Intent().putExtra("fragment_id", 2)).setup();
    }

    static class NoRows extends BaseCursor {
        @Override
        public boolean moveToNext() {
            return false;
        }

        @Override
        public void close() {
        }
    }

    static void song(String name, String artist) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "Music/" + name + ".mp3");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[256]);
        }
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, name);
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void playlistFromStoragePlaysSkipsResumesAndLightsTheBulb() throws Exception {
        song("Blue", "Zed");
        song("Amber", "Ann");
        ActivityController<ContainerActivity> screen = openMusic();
        assertTrue(LoopbackApp.await(() -> service.getPlaylistSize() == 2 && service.isPlaying(), 10000));
        assertEquals("Amber", service.getMusicAt(0).title);
        assertEquals(0, service.getCurrentIndex());

        // The visualizer's waveform, unsigned 8-bit: silence (0x80) is dim blue, a full swing is red.
        final byte[][] wave = {new byte[1024]};
        Arrays.fill(wave[0], (byte) 0x80);
        ShadowVisualizer visualizer = shadowOf(service.visualizer);
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] w) {
                System.arraycopy(wave[0], 0, w, 0, Math.min(w.length, wave[0].length));
                return 0;
            }
        });
        bulb.color = new int[5];
        visualizer.triggerDataCapture();
        assertTrue(LoopbackApp.await(() -> bulb.color[2] > bulb.color[0], 5000));
        for (int i = 0; i < wave[0].length; i++) {
            wave[0][i] = (byte) (i % 2 == 0 ? 0x00 : 0xFF);
        }
        Thread.sleep(150);
        visualizer.triggerDataCapture();
        assertTrue(LoopbackApp.await(() -> bulb.color[0] == 255 && bulb.color[2] == 0, 5000));
        // One silent pair among loud ones is a quiet bar, not minus infinity: the bulb turns red again.
        Arrays.fill(wave[0], (byte) 0x80);
        Thread.sleep(150);
        visualizer.triggerDataCapture();
        assertTrue(LoopbackApp.await(() -> bulb.color[2] > bulb.color[0], 5000));
        for (int i = 2; i < wave[0].length; i++) {
            wave[0][i] = (byte) (i % 2 == 0 ? 0x00 : 0xFF);
        }
        Thread.sleep(150);
        visualizer.triggerDataCapture();
        assertTrue(LoopbackApp.await(() -> bulb.color[0] > bulb.color[2], 5000));

        // Next track, then leave the screen: the next visit resumes that track.
        screen.get().findViewById(R.id.img_music_next).performClick();
        assertTrue(LoopbackApp.await(() -> service.getCurrentIndex() == 1 && service.isPlaying(), 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screen.pause().stop().destroy();
        assertEquals(1, CoreData.getInstance().uiConfig.lastMusicPlayIdx);
        assertTrue(CoreData.getInstance().uiConfig.lastPlayDur > 0);
        service.setPlaying(false);
        screen = openMusic();
        assertTrue(LoopbackApp.await(() -> service.getCurrentIndex() == 1 && service.isPlaying(), 10000));
        screen.pause().stop().destroy();
    }
}
