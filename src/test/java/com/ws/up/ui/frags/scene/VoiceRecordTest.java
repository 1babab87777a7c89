package com.ws.up.ui.frags.scene;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ws.up.R;
import com.ws.up.ui.activity.ContainerActivity;
import com.ws.up.ui.frags.Screens;
import com.ws.up.ui.service.MusicTest;
import com.ws.xlight.LoopbackApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/** Record mode of the music screen (2): the microphone's level becomes a colour for group 0. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoopbackApp.class)
public class VoiceRecordTest extends Screens.WithBulb {
    /** The record button of the music screen (not the icon of the same id inside the pager). */
    static View recordButton(View root) {
        View pager = root.findViewById(R.id.music_pager);
        ViewGroup parent = (ViewGroup) pager.getParent();
        while (parent.findViewById(R.id.img_music_record) == null
                || isIn(parent.findViewById(R.id.img_music_record), pager)) {
            parent = (ViewGroup) parent.getParent();
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View found = parent.getChildAt(i) == pager ? null : parent.getChildAt(i).findViewById(R.id.img_music_record);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError();
    }

    static boolean isIn(View v, View ancestor) {
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) {
            if (p == ancestor) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void recordModeTurnsATonesLevelIntoAColour() throws Exception {
        final boolean[] tone = {false};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    a[offset + i] = tone[0] ? (short) (12000 * Math.sin(i * 2 * Math.PI / 100)) : 0;
                }
                return size;
            }
        });
        ActivityController<ContainerActivity> screen = MusicTest.openMusic();
        MusicFragment f = (MusicFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.frag_placer);
        recordButton(f.getView()).performClick();
        f.getView().findViewById(R.id.music_pager).requestLayout(); // the pager's next layout keeps one page
        shadowOf(Looper.getMainLooper()).idle();
        bulb.color = new int[5];
        assertTrue(LoopbackApp.await(() -> bulb.color[2] > bulb.color[0], 5000));
        tone[0] = true;
        assertTrue(LoopbackApp.await(() -> bulb.color[0] == 255 && bulb.color[2] == 0, 5000));
        screen.pause().stop().destroy();
    }
}
