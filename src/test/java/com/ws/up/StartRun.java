package com.ws.up;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ws.stubs.WifiDeviceStub;
import com.ws.up.frame.CoreData;
import com.ws.up.ui.activity.LaunchActivity;
import com.ws.up.ui.activity.MainActivity;
import com.ws.xlight.LoopbackApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): {@code mvn test -Dtest=StartRun}. Runs App and LaunchActivity under
 * Robolectric with the stand-in bulb on loopback, follows the start to MainActivity (and the user
 * guide of a first run), prints the texts each screen shows and writes screenshots to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartRun.RunApp.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    public static WifiDeviceStub bulb;

    /** The app on loopback (LoopbackApp: DHCP info at 127.0.0.1), with the stand-in bulb started first. */
    public static class RunApp extends LoopbackApp {
        @Override
        public void onCreate() {
            try {
                bulb = new WifiDeviceStub(WifiDeviceStub.BULB).start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    @Test
    public void start() throws Exception {
        try {
            Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            show(launch, "launch");
            Intent next;
            while ((next = shadowOf(launch).getNextStartedActivity()) != null) {
                Activity a = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                if (a instanceof MainActivity) {
                    // The app puts the bulb it finds into group 0; then the header's 1-s refresh.
                    LoopbackApp.discover(bulb);
                    LoopbackApp.await(() -> CoreData.countConnectedDevices() > 0, 8000);
                    LoopbackApp.await(() -> false, 1200);
                }
                String name = a.getClass().getSimpleName() + (next.hasExtra("fragment_id") ? "-" + next.getIntExtra("fragment_id", 0) : "");
                ViewPager tabs = a.findViewById(R.id.act_main_pager);
                for (int tab = 0; tabs != null && tab < tabs.getAdapter().getCount(); ++tab) {
                    tabs.setCurrentItem(tab, false);
                    shadowOf(Looper.getMainLooper()).idle();
                    show(a, name + "-tab" + tab);
                }
                if (tabs == null) show(a, name);
            }
            System.out.println("CoreData status " + CoreData.getInstance().getStatus() + ", devices found: "
                    + CoreData.getInstance().idManager.getSlaveDevices().size() + ", frames at the bulb: " + bulb.received.size());
        } finally {
            bulb.close();
        }
    }

    static void show(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 360, 640);
        System.out.println("== " + name);
        printTexts(root);
        Bitmap bmp = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File f = new File("target/screens/" + name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot " + f.getAbsolutePath());
    }

    static void printTexts(View v) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("   " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i)
                printTexts(((ViewGroup) v).getChildAt(i));
    }
}
