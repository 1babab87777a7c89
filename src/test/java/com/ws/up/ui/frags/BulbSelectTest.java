package com.ws.up.ui.frags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.mediatek.elian.ElianNative;
import com.ws.sdk.SdkEntry;
import com.ws.stubs.WifiDeviceStub;
import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.xlight.LoopbackApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;


/** The bulb list (fragment 12): scan, select and join, the row tools, and Wi-Fi smart connect. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoopbackApp.class)
public class BulbSelectTest {
    WifiDeviceStub bulb;

    @Before
    public void setUp() throws Exception {
        bulb = Screens.startBulb();
    }

    @After
    public void tearDown() {
        Screens.closeAll();
        bulb.close();
    }

    @Test
    public void listScansSelectsAndJoinsGroupZero() throws Exception {
        BaseDevice device = Screens.findBulb(bulb);
        CoreData.getFirstGroup().reset();
        final BulbSelectFragment f = (BulbSelectFragment) Screens.open(12);
        assertTrue(LoopbackApp.await(() -> f.selectedItems.size() == 1, 10000));
        View row = f.adapter.getView(0, null, f.bulbListView);
        row.performClick();
        assertTrue(f.selectedItems.get(0).selected);
        f.getView().findViewById(R.id.connect_selected).performClick();
        assertEquals(1, CoreData.getFirstGroup().getItemCount());
        assertTrue(CoreData.getFirstGroup().containsItem(device.getId()));
        assertEquals(4, device.getCommChannel().getState());
        assertTrue(f.getActivity().isFinishing());
    }

    @Test
    public void renameAndLocateReachTheBulb() throws Exception {
        BaseDevice device = Screens.findBulb(bulb);
        final BulbSelectFragment f = (BulbSelectFragment) Screens.open(12);
        assertTrue(LoopbackApp.await(() -> f.selectedItems.size() == 1, 10000));
        View row = f.adapter.getView(0, null, f.bulbListView);
        row.findViewById(R.id.rename).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Desk");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the first commit's name sync sends nothing: the name reaches the bulb's device object
        assertEquals("Desk", device.getName());
        int before = bulb.received.size();
        row.findViewById(R.id.locate).performClick();
        assertTrue(LoopbackApp.await(() -> bulb.received.size() >= before + 2 && bulb.lastCommand(0) != null, 5000));
    }

    @Test
    public void deleteTakesTheBulbOutOfGroupZero() throws Exception {
        // A bulb of its own: the app finds a deleted one again only after a restart.
        WifiDeviceStub spare = new WifiDeviceStub(WifiDeviceStub.BULB).start();
        try {
            final UniId id = Screens.findBulb(spare).getId();
            assertTrue(CoreData.getFirstGroup().containsItem(id));
            final BulbSelectFragment f = (BulbSelectFragment) Screens.open(12);
            assertTrue(LoopbackApp.await(() -> f.selectedItems.size() == 2, 10000));
            int i = id.equals(f.selectedItems.get(0).item.getId()) ? 0 : 1;
            f.adapter.getView(i, null, f.bulbListView).findViewById(R.id.delete).performClick();
            assertFalse(CoreData.getFirstGroup().containsItem(id));
        } finally {
            spare.close();
        }
    }

    @Test
    public void smartConnectHandsSsidAndPasswordOver() throws Exception {
        SdkEntry.getConfig().elianEnabled = true;
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(info);
        BulbSelectFragment f = (BulbSelectFragment) Screens.open(12);
        f.getView().findViewById(R.id.rlWifi).performClick();
        assertEquals("HomeNet", ((EditText) f.getView().findViewById(R.id.edtSsid)).getText().toString());
        ((EditText) f.getView().findViewById(R.id.edtPassword)).setText("secret");
        f.getView().findViewById(R.id.btnStart).performClick();
        assertEquals("HomeNet", ElianNative.latest.ssid);
        assertEquals("secret", ElianNative.latest.password);
        assertTrue(ElianNative.latest.running);
        f.getView().findViewById(R.id.btnStop).performClick();
        assertFalse(ElianNative.latest.running);
    }
}
