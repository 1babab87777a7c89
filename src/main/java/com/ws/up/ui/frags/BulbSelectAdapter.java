/*
 * Shows the fragment's selectedItems as list rows and binds each row to the device registered
 * under the item's id. getView reuses or inflates a row, redraws it from the BulbItem fields
 * (selected, checked, state) and the device, then attaches fresh listeners: ItemToggleListener for
 * the whole row, one RowButtonListener for the expand, delete, reset, access-list and lock
 * controls, and one RenameLocateClickListener for rename and locate. The listeners change the same
 * BulbItem objects and the fragment's list. A row's look therefore survives reuse because getView
 * rebuilds it from those fields on every call.
 */
package com.ws.up.ui.frags;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ws.up.R;
import com.ws.up.base.comm.CommChannel;
import com.ws.up.base.comm.LeConnection;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.up.frame.group.GroupCtrlItem;
import com.ws.up.ui.config.UiHelper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bulb-Select list adapter
 */
class BulbSelectAdapter extends BaseAdapter {

  /**
   * Owner of the selectedItems list, the handler and the activity; the adapter reads the list live
   * on every call, so additions and removals show only after notifyDataSetChanged.
   */
  final BulbSelectFragment fragment;

  BulbSelectAdapter(BulbSelectFragment fragment) {
    super();
    this.fragment = fragment;
  }

  @Override
  public boolean areAllItemsEnabled() {
    return false;
  }

  @Override
  public boolean isEnabled(int position) {
    // getItemViewType always returns 0, so every row ends up enabled even though
    // areAllItemsEnabled reports false.
    return this.getItemViewType(position) == 0;
  }

  @Override
  public int getCount() {
    return this.fragment.selectedItems.size();
  }

  @Override
  public Object getItem(int position) {
    return this.fragment.selectedItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Row ids come from the device id; declaring stable ids assumes no two entries in the list
    // share a device id.
    return this.fragment.selectedItems.get(position).item.getId().getLong();
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  @Override
  public int getItemViewType(int position) {
    return 0; /* adapter.getItemViewType() - return type of data element at position */
  }

  @Override
  public boolean isEmpty() {
    return this.fragment.selectedItems.size() == 0;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    View rootView = view;

    Log.i(BulbSelectFragment.TAG, "Processing position:" + position + ",item:" + this.getItem(position));

    // For a null entry nothing is bound and the passed view is returned as it came in.
    if (this.getItem(position) != null) {
      // A recycled row keeps every property from its last item, so each view property below must
      // be set on every call, not only after inflating.
      if (view == null) {
        rootView = View.inflate(fragment.getActivity(), R.layout.adapter_bulb_select_lst_item, null);
      }

      final BulbSelectFragment.BulbItem element = (BulbSelectFragment.BulbItem) this.getItem(position);
      final GroupCtrlItem bulbItem = element.item;
      // The lookup yields null for an id the id manager does not hold; the row is then drawn with
      // a placeholder name and its action controls hidden.
      final StandardSlave device = (StandardSlave) CoreData.getInstance().idManager.getDevice(bulbItem.getId());
      final ImageView select = (ImageView) rootView.findViewById(R.id.is_selected);
      final TextView statusDot = (TextView) rootView.findViewById(R.id.status_dot);

      if (device == null) {
        Log.e(BulbSelectFragment.TAG, "A unsaved device:" + bulbItem.getId());
      } else {
        Log.i(BulbSelectFragment.TAG, "A device:" + device + " , id:" + bulbItem.getId());
      }

      // Set on every bind so a recycled row toggles the item now at this position, not the one it
      // showed before.
      rootView.setOnClickListener(new ItemToggleListener(this, element, device, select));

      // plug devices (type 10258) show a tinted plug icon instead of a bulb
      if (device != null && device.getDeviceType() == 10258) {
        select.setImageResource(R.drawable.plug);
        if (element.selected) {
          select.setColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY);
        } else {
          select.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        }
      } else {
        // Clears a plug tint left on a recycled row; ADD with a fully transparent color leaves the
        // image's colors unchanged.
        select.setColorFilter(0, PorterDuff.Mode.ADD);
        select.setImageResource(element.selected ? R.drawable.bulb_on : R.drawable.bulb_off);
      }

      // element.state is used directly as an index into COLORS, so it must stay within that
      // array's bounds.
      statusDot.setTextColor(BulbSelectFragment.BulbItem.COLORS[element.state].d());

      final TextView name = (TextView) rootView.findViewById(R.id.name);

      name.setText((device != null) ? device.getName() : "Unconnected light..");
      name.setTextColor(Color.DKGRAY); // default color..

      ((TextView) rootView.findViewById(R.id.type)).setText("");

      final ImageView rename = (ImageView) rootView.findViewById(R.id.rename);
      final ImageView locate = (ImageView) rootView.findViewById(R.id.locate);
      final ImageView expand = (ImageView) rootView.findViewById(R.id.expand);
      final View expanded = rootView.findViewById(R.id.expanded_board);

      // Collapsed is the default; the device branch below restores the expanded look from
      // element.checked.
      expanded.setVisibility(View.GONE);
      expand.setRotation(0);

      final ImageView delete = (ImageView) rootView.findViewById(R.id.delete);
      final ImageView reset = (ImageView) rootView.findViewById(R.id.reset);
      final ImageView accessList = (ImageView) rootView.findViewById(R.id.access_list);
      final ImageView lock = (ImageView) rootView.findViewById(R.id.lock);
      final View rlLock = rootView.findViewById(R.id.rlLock);

      // The lock area stays visible only when the device's connection is an LeConnection on a TI
      // chip. With no device, its visibility is left as the recycled row had it, but the lock icon
      // itself is hidden below.
      if (device != null) {
        rlLock.setVisibility(View.VISIBLE);
        CommChannel chnl = CoreData.getInstance().connManager.getConnectionInfo(device.getCommAddr());

        if (chnl != null && chnl instanceof LeConnection) {
          LeConnection le = (LeConnection) chnl;

          // locking is only offered on TI chips
          if (le.getChipType() != LeConnection.ChipType.TI) {
            rlLock.setVisibility(View.INVISIBLE);
          }
        } else {
          rlLock.setVisibility(View.INVISIBLE);
        }
      }

      // A new flag on each bind, shared only with this row's rename/locate listener, so one locate
      // run per row can be in progress.
      final AtomicBoolean locating = new AtomicBoolean(false);

      // These controls are hidden without a device because their listeners need one, and shown
      // again when a reused row gets one.
      int controls = device != null ? View.VISIBLE : View.INVISIBLE;
      expand.setVisibility(controls);
      delete.setVisibility(controls);
      reset.setVisibility(controls);
      accessList.setVisibility(controls);
      lock.setVisibility(controls);
      rename.setVisibility(controls);
      locate.setVisibility(controls);

      if (device != null) {
        expand.setRotation(element.checked ? 180 : 0);
        expanded.setVisibility(element.checked ? View.VISIBLE : View.GONE);

        // Devices that cannot be locked get a suffix on their name and a tinted name color instead
        // of the dark gray set above.
        if (!device.lockController.isLockable()) {
          name.setText(device.getName() + " (" + UiHelper.getStringRes(R.string.no_permission) + ")");
          name.setTextColor(Color.HSVToColor(157, new float[] {0.02f, 0.95f, 0.90f}));
        }

        lock.setImageResource(device.lockController.isLocked() ? R.drawable.icon_lock_on : R.drawable.icon_lock_off);

        // A single instance serves six controls and tells them apart by the clicked view's id.
        final View.OnClickListener rowBtnListener = new RowButtonListener(
          this, expanded, element, expand, device, rootView, lock);

        final View.OnClickListener renameLocateListener = new RenameLocateClickListener(
          this, name, device, locating);

        expanded.setOnClickListener(rowBtnListener);
        expand.setOnClickListener(rowBtnListener);
        delete.setOnClickListener(rowBtnListener);
        reset.setOnClickListener(rowBtnListener);
        accessList.setOnClickListener(rowBtnListener);
        lock.setOnClickListener(rowBtnListener);

        rename.setOnClickListener(renameLocateListener);
        locate.setOnClickListener(renameLocateListener);

      } else {
        expanded.setVisibility(View.GONE);
      }
    }

    return (rootView);
  }
}
