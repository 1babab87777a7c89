/*
 * Shows every bulb in bulbGroup as a row, lets the user flag rows, and on a button press makes the
 * first group hold exactly the flagged bulbs. onStart seeds flags from group 0 and calls
 * reloadBulbs; onResume restarts communication and queues reloadTask, whose ReloadBulbListRunnable
 * rebuilds bulbGroup off the UI thread and calls reloadBulbs only on change. reloadBulbs turns
 * each bulb into a row with a connection state and posts the list to the UI thread, where it
 * replaces selectedItems. A Wi-Fi panel, when enabled, sends credentials through ElianNative.
 */
package com.ws.up.ui.frags;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mediatek.elian.ElianNative;
import com.ws.sdk.SdkEntry;
import com.ws.up.R;
import com.ws.up.base.comm.CommChannel;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.devices.IdManager;
import com.ws.up.frame.group.Group;
import com.ws.up.frame.group.GroupCtrlItem;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment for bulb setting.
 */
public class BulbSelectFragment extends BaseFragment {

    static final String TAG = BulbSelectFragment.class.getSimpleName();

    ////////////////////////////////////////////////////////////////
    // Sub Classes
    ////////////////////////////////////////////////////////////////

    public static final class BulbItem {
        /**
         * selected decides membership when joinSelection rebuilds the first group; checked is only
         * carried across reloads in this file.
         */
        public boolean checked = false;
        public boolean selected = false;
        /**
         * Written by reloadBulbs: 2 for a connection in state 4, 1 for state 8, otherwise 0.
         */
        public int state = 0;
        public GroupCtrlItem item = null;

        /**
         * Three icons and three colours, matching in number the three state values 0 to 2 that
         * reloadBulbs can assign.
         */
        public static final int[] ICONS = {
                R.drawable.bulb_off, R.drawable.bulb_reachable, R.drawable.bulb_on
        };

        public static final Util.UIColor[] COLORS = {
                new Util.UIColor(  0, 0,    0.62),
                new Util.UIColor(7.0/45, 1, 1),
                new Util.UIColor(0.55, 0.98, 0.91)
        };

        public BulbItem(GroupCtrlItem item) {
            this.item = item;
        }

        public void setSelected(boolean value) {
            selected = value;
        }

    }

    ////////////////////////////////////////////////////////////////
    // UI Elements
    ////////////////////////////////////////////////////////////////

    private TextView connectAllButton;
    private TextView disconnectAllButton;
    private TextView connectSelectedButton;
    private TextView quitButton;
    /**
     * Left null until onCreateView; ReloadListRunnable skips its update while it is null.
     */
    ListView bulbListView;
    private FrameLayout smartContainer;
    private RelativeLayout wifiPanel;

    // for smart connect ...
    private ElianNative mElian = new ElianNative();
    private EditText ssidEdit;
    private EditText passwordEdit;
    private TextView startButton;
    private TextView stopButton;
    /**
     * True from startSmartConnect until a stop; toggleSmartConnect and onDestroyView check it
     * before calling StopSmartConnection.
     */
    private boolean smartRunning = false;

    ////////////////////////////////////////////////////////////////
    // Data Elements
    ////////////////////////////////////////////////////////////////

    boolean elianMode = false;
    /**
     * One instance serves all four buttons and tells them apart by view id.
     */
    private View.OnClickListener clickListener = new BulbSelectClickListener(this);

    // Connection counts per channel type, used to detect changes between reloads
    int[] connCounts = new int[10];

    // All background tasks and listeners ...
    final Runnable reloadTask = new ReloadRunnable(this);
    /**
     * Kept as fields so onPause() removes the same instances that onResume() scheduled.
     */
    private final Runnable scanTask = new StartScanRunnable(this);
    /**
     * Added in onResume and removed in onPause, so device changes trigger reloads only while
     * resumed.
     */
    private IdManager.DeviceListener deviceListener = new BulbDeviceListener(this);

    // For device list UI
    List<BulbItem> selectedItems = new ArrayList<BulbItem>();
    /**
     * ReloadListRunnable calls notifyDataSetChanged on it each time it replaces selectedItems.
     */
    BaseAdapter adapter = new BulbSelectAdapter(this);

    // The persistent group object of all bulbs
    Group bulbGroup = CoreData.getInstance().groupManager.getGroup(1);
    /**
     * Read only in onStart, to seed the first flags, and in log output.
     */
    private Group selectedGroup = CoreData.getInstance().groupManager.getGroup(0);

    ////////////////////////////////////////////////////////////////
    // Private Methods
    ////////////////////////////////////////////////////////////////

    /**
     * Join the sample group to real group
     */
    final void joinSelection() {
        // make a copy, just for more safe
        Group orig = new Group();
        // After the loop below, orig keeps only the previous members that are not flagged now.
        for (GroupCtrlItem item : CoreData.getFirstGroup().getItems()) {
            orig.addItem(item);
        }
        // Rows absent from selectedItems, such as after clearSelection, are never re-added.
        CoreData.getFirstGroup().reset();        // drop all items
        // join the sample group...
        for (Object curItem : selectedItems) {
            BulbItem iBulb = (BulbItem) curItem;
            // Example: group {A, B} and flagged rows B and C give group {B, C}, orig {A}, and A is
            // disconnected 3000 ms later.
            if (iBulb.selected) {
                CoreData.getFirstGroup().addItem(iBulb.item);
                orig.removeItem(iBulb.item.getId());
            }
        }
        Log.i(TAG,"Complete selGroup: " + selectedGroup.getItems());
        // Connection is requested only after membership is final, and before the deferred
        // disconnect of orig is queued.
        CoreData.getFirstGroup().connectItems();

        TaskPool.getQueue().postDelayed(new DisconnectRunnable(this, orig), 3000); // 3S to disconnect
    }

    /**
     * Reload list by grouper
     */
    final void reloadBulbs() {
        // Rows are rebuilt from bulbGroup each time, so bulbs gone from the group lose their row.
        List newList = new ArrayList<BulbItem>();
        // We always reload ALL the bulbs...
        for (Object curItem : bulbGroup.getItems()) {
            Log.i(TAG, "Reload() check item: " + ((GroupCtrlItem)curItem).getId());
            BulbItem newBulb = new BulbItem((GroupCtrlItem) curItem);
            // No device or no connection info both leave conn null and the row at state 0.
            BaseDevice device = CoreData.getInstance().idManager.getDevice(((GroupCtrlItem) curItem).getId());
            CommChannel conn = null;
            if (null != device) {
                conn = CoreData.getInstance().connManager.getConnectionInfo(device.getCommAddr());
            }
            Log.i(TAG, "Reload() conn:" + conn);
            if (conn != null) {
                // Connection states other than 4 and 8 keep the default 0.
                switch (conn.getState()) {
                case 4:
                    newBulb.state = 2;
                    break;
                case 8:
                    newBulb.state = 1;
                    break;
                default:
                    break;
                }
            } else {
                newBulb.state = 0;
            }
            Log.i(TAG, "Reload() check item: " + ((GroupCtrlItem) curItem).getId() + " conn: " + conn + "/" + (conn != null ? conn.getState() : null));
            newList.add(newBulb);
        }
        // Set selection status to copies
        for (Object sel : selectedItems) {
            // Flags carry over by id; new bulbs start unflagged and old rows without a match are
            // dropped.
            for (Object copy : newList) {
                if (((BulbItem) sel).item.getId().equals(((BulbItem) copy).item.getId())) {
                    ((BulbItem) copy).selected = ((BulbItem) sel).selected;
                    ((BulbItem) copy).checked = ((BulbItem) sel).checked;
                }
            }
        }
        // Called from onStart on the UI thread and from ReloadBulbListRunnable on the TaskPool
        // queue, so the swap always goes through runOnUiThread; getActivity() is dereferenced, so
        // the fragment must be attached.
        getActivity().runOnUiThread(new ReloadListRunnable(this, newList));
    }

    /**
     * Operations handlers ...
     */
    final void connectSelected() {
    }

    /**
     * Flags every current row, so the following joinSelection puts every listed bulb in the first
     * group.
     */
    final void selectAll() {
        for (Object item : selectedItems) {
            ((BulbItem) item).selected = true;
        }
    }

    /**
     * Clear all selection, used by disconnect all action.
     */
    public void clearSelection() {
        // Removes the rows rather than unflagging them, so a following joinSelection leaves the
        // first group empty and disconnects all previous members after the delay.
        selectedItems.clear();
    }

    /**
     * Smart connection setup routines
     */
    private void toggleSmartConnect(LayoutInflater inflater, View anchor) {
        // A child in smartContainer means the panel is open: this click closes it and stops a
        // running send; otherwise a fresh panel is inflated and bound.
        if (smartContainer.getChildCount() > 0) {
            smartContainer.removeAllViews();
            if (smartRunning) {
                mElian.StopSmartConnection();
                smartRunning = false;
            }
        } else {
            View smartCfg = inflater.inflate(R.layout.frag_smart_connect, smartContainer, false);
            smartContainer.addView(smartCfg);
            bindSmartConnectViews(smartCfg);
        }
    }

    private void bindSmartConnectViews(View smartCfg) {
        // Rebound on every open, because each open inflates a new layout.
        ssidEdit = (EditText) smartCfg.findViewById(R.id.edtSsid);
        passwordEdit = (EditText) smartCfg.findViewById(R.id.edtPassword);
        startButton = (TextView) smartCfg.findViewById(R.id.btnStart);
        stopButton = (TextView) smartCfg.findViewById(R.id.btnStop);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSmartConnect(v);
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSmartConnect(v);
            }
        });

        // Prefill the SSID of the current Wi-Fi connection
        WifiManager wifiMan = (WifiManager) getActivity().getSystemService(Activity.WIFI_SERVICE);
        if (wifiMan != null) {
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            // getSSID wraps a UTF-8 name in double quotes; only a matching pair is stripped, so a
            // quoted Home becomes Home and an unquoted name is kept.
            String wifiName = wifiInfo.getSSID();
            // remove quotation maybe
            if (wifiName.startsWith("\"") && wifiName.endsWith("\"")) {
                wifiName = wifiName.substring(1, wifiName.length() - 1);
            }
            ssidEdit.setText(wifiName);
        }
    }

    private void stopSmartConnect(View anchor) {
        mElian.StopSmartConnection();
        smartRunning = false;

        startButton.setEnabled(true);
        startButton.setClickable(true);
        startButton.setText(R.string.send);
        // Clicking the panel runs toggleSmartConnect, which closes the panel since it has a child;
        // smartRunning is already false, so no second stop is sent.
        wifiPanel.callOnClick();
        if (!smartRunning) {
        }
    }

    private void startSmartConnect(View anchor) {
        String ssid = ssidEdit.getText().toString();
        String password = passwordEdit.getText().toString();

        mElian.InitSmartConnection(null, 0, 1);
        mElian.StartSmartConnection(ssid, password, "", (byte) 9);
        // The start button stays disabled until stopSmartConnect re-enables it, so a second start
        // cannot be issued during a send.
        smartRunning = true;

        startButton.setText(R.string.sending);
        startButton.setEnabled(false);
        startButton.setClickable(false);
    }

    ////////////////////////////////////////////////////////////////
    // Public Methods - Callbacks
    ////////////////////////////////////////////////////////////////

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ui = inflater.inflate(R.layout.frag_bulb_select, null);

        // Prepare UI elements
        connectAllButton = (TextView) ui.findViewById(R.id.connect_all);
        disconnectAllButton = (TextView) ui.findViewById(R.id.disconnect_all);
        connectSelectedButton = (TextView) ui.findViewById(R.id.connect_selected);
        quitButton = (TextView) ui.findViewById(R.id.quit);
        smartContainer = (FrameLayout) ui.findViewById(R.id.flContainer);
        // disable the layout animation on smart_container ...
        LayoutTransition transition = new LayoutTransition();
        // Only disappearing transitions are disabled, so closing the smart panel removes it at
        // once while opening still animates.
        transition.disableTransitionType(LayoutTransition.DISAPPEARING);
        transition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        smartContainer.setLayoutTransition(transition);

        connectAllButton.setOnClickListener(clickListener);
        disconnectAllButton.setOnClickListener(clickListener);
        connectSelectedButton.setOnClickListener(clickListener);
        quitButton.setOnClickListener(clickListener);
        // Prepare bulb list
        bulbListView = (ListView) ui.findViewById(R.id.bulb_list);
        bulbListView.setAdapter(adapter);

        // The Wi-Fi panel toggles the smart connect view
        wifiPanel = (RelativeLayout) ui.findViewById(R.id.rlWifi);
        // Every toggle reuses the inflater captured by onCreateView.
        wifiPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSmartConnect(inflater, v);
            }
        });
        // When the SDK config disables elian the panel is hidden, so the smart connect views are
        // never created.
        if (!SdkEntry.getConfig().elianEnabled) {
            wifiPanel.setVisibility(View.GONE);
        }

        // Allows background touch on a BaseActivity host; any other host ignores it.
        setActivityFlag(true);

        return ui;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG,"Start selGroup: " + selectedGroup.getItems());
        // Each group 0 item becomes a flagged row; reloadBulbs then moves these flags onto the
        // matching rows of the full list.
        for (GroupCtrlItem item : selectedGroup.getItems()) {
            BulbItem newBulb = new BulbItem(item);
            newBulb.selected = true;
            selectedItems.add(newBulb);
        }
        reloadBulbs();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Release all connections and stop all board scanners
        CoreData.getInstance().connManager.stopAll();
        // Start connection managers
        TaskPool.getQueue().post(new StartCommRunnable(this));
        // Both reload entries use the same reloadTask, and each run only queues a new
        // ReloadBulbListRunnable.
        TaskPool.getQueue().postDelayed(reloadTask, 500);
        TaskPool.getQueue().schedule(reloadTask, 1000, 0);
        TaskPool.getQueue().schedule(scanTask, 6200, 0);
        CoreData.getInstance().idManager.notifier.add(deviceListener);

        if (!CoreData.getInstance().uiConfig.smartEnabled) {
        }
    }

    @Override
    public void onPause() {
        // Undoes onResume's listener and tasks before super.onPause; the connections started in
        // onResume are not stopped here.
        CoreData.getInstance().idManager.notifier.remove(deviceListener);
        TaskPool.getQueue().remove(reloadTask);
        TaskPool.getQueue().remove(scanTask);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The smart panel goes away with the view, so a running send is stopped here; onPause does
        // not stop it.
        if (smartRunning) {
            mElian.StopSmartConnection();
            smartRunning = false;
        }
        super.onDestroyView();
    }

}
