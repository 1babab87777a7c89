package com.ws.up.socket;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.up.R;
import com.ws.up.ui.view.CustomSwitch;
import com.ws.utils.TaskPool;

/**
 * ListAdapter for device list.
 */
class DeviceListAdapter extends BaseAdapter {

    /**
     * Reads straight from activity.devices and keeps no copy, so every count and lookup sees the
     * list as it is now.
     */
    final DeviceListActivity activity;

    /**
     * Constructor.
     *
     * @param activity the owner activity.
     */
    DeviceListAdapter(DeviceListActivity activity) {
        this.activity = activity;
    }

    /**
     * Open timer list for selected device.
     *
     * @param position list position.
     * @param view     the view.
     */
    final void openTimerList(int position, View view) {
        Intent intent = new Intent(activity, SocketTimerListActivity.class);
        // The extra is the row id from getItemId, which is the device's UniId as a long, stored
        // under the key "dev_id".
        intent.putExtra("dev_id", getItemId(position));
        activity.startActivity(intent);
    }

    /**
     * Show or hide the action bar.
     *
     * @param actionBar the action bar layout.
     * @param parent    parent view group.
     * @param position  list position.
     * @param v         the view.
     */
    final void bindActions(FrameLayout actionBar, ViewGroup parent, int position, View v) {
        // Toggles the bar: an empty bar gets the actions inflated, and a filled bar is cleared.
        if (actionBar.getChildCount() == 0) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflating against parent without attaching gives correct layout params without
            // adding the view to the list.
            View actions = inflater.inflate(R.layout.socket_actions_layout, parent, false);
            actionBar.addView(actions);
            RelativeLayout rlEdit = actions.findViewById(R.id.rlEdit);
            // The listener captures this row's position at bind time.
            rlEdit.setOnClickListener(OwnerClickListener.create(this, position));
        } else {
            actionBar.removeAllViews();
        }
    }

    static void setSlaveState(StandardSlave slave, int state) {
        // State 1 means on; any other value means off.
        slave.performAct(new StandardSlave.OnOffAct(state == 1));
    }

    static void setDeviceState(SocketDevice item, int state) {
        // Logs and does nothing when the address has no id or the id has no device. The cast
        // requires the device to be a StandardSlave.
        UniId id = CoreData.getInstance().idManager.getIdByAddr(item.addr);
        if (id == null) {
            Log.e(DeviceListActivity.TAG, "id null for addr:" + item.addr);
        } else {
            StandardSlave device = (StandardSlave) CoreData.getInstance().idManager.getDevice(id);
            if (device == null) {
                Log.e(DeviceListActivity.TAG, "device null for id:" + id);
            } else {
                // The on/off action is queued on TaskPool instead of being run in the caller.
                TaskPool.getQueue().post(SlaveRunnable.create(device, state));
            }
        }
    }

    /**
     * Return the total number of list items.
     *
     * @return the total number of list items.
     */
    @Override
    public int getCount() {
        return activity.devices.size();
    }

    /**
     * Get the data item associated with the specified position in the data set.
     *
     * @param position Position of the item whose data we want within the data set.
     * @return item at the specified position.
     */
    @Override
    public Object getItem(int position) {
        return activity.devices.get(position);
    }

    /**
     * Get the row id associated with the specified position in the data set.
     *
     * @param position Position of the item whose data we want within the data set.
     * @return The id of the item at the specified position.
     */
    @Override
    public long getItemId(int position) {
        SocketDevice dev = (SocketDevice) activity.devices.get(position);
        // The row id is the device's UniId as a long. The address must map to an id here, because
        // the lookup result is used directly.
        long res = CoreData.getInstance().idManager.getIdByAddr(dev.addr).getLong();
        return res;
    }

    /**
     * Get a View that displays the data at the specified position in the data set.
     *
     * @param position    The position of the item within the data set of the item whose view we want.
     * @param convertView The old view to reuse, if possible
     * @param parent      The parent that this view will eventually be attached to.
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when given; a new one is inflated only otherwise.
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.socket_device_item, parent, false);
        }
        final SocketDevice item = (SocketDevice) getItem(position);
        ImageView ivIcon = convertView.findViewById(R.id.ivIcon);
        switch (item.type) {
            case SingleSocket:
                ivIcon.setImageResource(R.drawable.icon_socket);
                break;
            case Sockets:
                ivIcon.setImageResource(R.drawable.icon_sockets);
                break;
        }

        TextView tvName = convertView.findViewById(R.id.tvDevName);
        tvName.setText(item.name);

        FrameLayout actionBar = convertView.findViewById(R.id.flActions);
        // Cleared on every bind, so a recycled row never shows an action bar opened for another
        // position.
        actionBar.removeAllViews();
        // Listeners are replaced on every bind, so they refer to this row's position and item
        // rather than a recycled row's.
        View.OnClickListener handler = LayoutClickListener.create(this, actionBar, parent, position);
        convertView.setOnClickListener(handler);
        CustomSwitch switchStatus = convertView.findViewById(R.id.csOnOff);
        switchStatus.setOnStateChangedListener(SwitchChangeListener.create(item));
        return convertView;
    }
}
