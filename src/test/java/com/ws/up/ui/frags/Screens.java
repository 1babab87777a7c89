package com.ws.up.ui.frags;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.ws.stubs.WifiDeviceStub;
import com.ws.up.R;
import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.comm.CommChannel;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.group.GroupCtrlItem;
import com.ws.up.ui.activity.ContainerActivity;
import com.ws.up.ui.activity.MainActivity;
import com.ws.xlight.LoopbackApp;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Test helper: the stand-in bulb found on loopback, group 0, and a screen opened by its fragment id. */
public final class Screens {
    /**
     * A stand-in bulb of its own id: each test's new one has the address the app connected to in
     * an earlier test (the app keeps a connected address).
     */
    public static WifiDeviceStub startBulb() throws Exception {
        return new WifiDeviceStub(WifiDeviceStub.validId(0x465200000000L | WifiDeviceStub.BULB),
                WifiDeviceStub.BULB).start();
    }

    /** Waits until the app has found the stand-in bulb over UDP and returns it. */
    public static BaseDevice findBulb(WifiDeviceStub bulb) throws InterruptedException {
        final BaseDevice[] found = new BaseDevice[1];
        final CommAddr addr = new CommAddr(bulb.getPort(), bulb.getIp());
        final long[] scanned = {0};
        LoopbackApp.await(() -> {
            if (System.nanoTime() - scanned[0] > 3000000000L) {
                scanned[0] = System.nanoTime();
                CoreData.getInstance().connManager.startScan(3000);
            }
            for (BaseDevice d : CoreData.getInstance().idManager.getSlaveDevices()) {
                CommChannel c = d.getCommChannel();
                if (d.getId().getLong() == bulb.id && c != null && addr.equals(d.getCommAddr())
                        && CoreData.getInstance().idKeysMap.containsKey(bulb.id)) found[0] = d;
            }
            return found[0] != null;
        }, 15000);
        if (found[0] == null) {
            StringBuilder sb = new StringBuilder("the stand-in bulb was not found at " + addr + ":");
            for (BaseDevice d : CoreData.getInstance().idManager.getSlaveDevices())
                sb.append(' ').append(d.getId()).append('@').append(d.getCommAddr()).append('/').append(d.getCommChannel() == null ? "-" : d.getCommChannel().getState());
            throw new AssertionError(sb.append(" key ").append(CoreData.getInstance().idKeysMap.containsKey(bulb.id)).toString());
        }
        return found[0];
    }

    /** A test class whose every test has a fresh stand-in bulb, closed after the test. */
    public abstract static class WithStandInBulb {
        protected WifiDeviceStub bulb;

        /** The protocol the bulb reports in its role reply: 3, or 2 where a test class asks for it. */
        protected int protocol() {
            return 3;
        }

        @org.junit.Before
        public void startStandInBulb() throws Exception {
            bulb = new WifiDeviceStub(WifiDeviceStub.BULB);
            bulb.protocol = protocol();
            bulb.start();
        }

        @org.junit.After
        public void closeStandInBulb() {
            bulb.close();
        }
    }

    /** A test class whose every test has a fresh stand-in bulb in group 0, closed after the test. */
    public abstract static class WithBulb extends WithStandInBulb {
        @org.junit.Before
        public void joinStandInBulb() throws Exception {
            final BaseDevice d = joinBulb(bulb);
            // It speaks the protocol it reported, over a link in state 4 (the timer editors list only those).
            org.junit.Assert.assertTrue(LoopbackApp.await(() -> d.getProtocolVersion() == bulb.protocol
                    && CoreData.getInstance().connManager.getConnectionInfo(d.getCommAddr()).getState() == 4, 10000));
        }
    }

    /** Puts the stand-in bulb in group 0, as the bulb list does. */
    public static BaseDevice joinBulb(WifiDeviceStub bulb) throws InterruptedException {
        BaseDevice d = findBulb(bulb);
        CoreData.getFirstGroup().addItem(new GroupCtrlItem(d.getId()));
        return d;
    }

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Shows fragment id in ContainerActivity, as UiHelper.openFragment does, and returns it. */
    public static Fragment open(int id) {
        ActivityController<ContainerActivity> c = Robolectric.buildActivity(ContainerActivity.class,
                new Intent().putExtra("fragment_id", id)).setup();
        opened.add(c);
        return c.get().getSupportFragmentManager().findFragmentById(R.id.frag_placer);
    }

    /**
     * Shows MainActivity, as LaunchActivity starts it, and returns it. Its colour tab lends the
     * static bubbles to one main screen at a time, so the one shown before is to be closed first.
     */
    public static MainActivity openMain() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(c);
        return c.get();
    }

    /** Leaves the screens opened, so their repeating tasks stop before the next test. */
    public static void closeAll() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        opened.clear();
    }
}
