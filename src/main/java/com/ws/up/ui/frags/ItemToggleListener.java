/*
 * Toggles a row's selection when the row is tapped and updates its icon at once. The icon follows
 * the same rules as BulbSelectAdapter.getView: plug devices (type 10258) get a blue or gray tint,
 * and other devices swap between the bulb-on and bulb-off images. It then plays the default
 * animation on the icon.
 */
package com.ws.up.ui.frags;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;

import com.ws.up.R;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.up.ui.config.UiHelper;

class ItemToggleListener implements View.OnClickListener {
  final ImageView statusIcon;
  final BulbSelectFragment.BulbItem item;
  final StandardSlave slave;
  final BulbSelectAdapter adapter;

  ItemToggleListener(BulbSelectAdapter adapter, BulbSelectFragment.BulbItem item, StandardSlave device, ImageView selectIcon) {
    this.adapter = adapter;
    this.item = item;
    this.slave = device;
    this.statusIcon = selectIcon;
  }

  @Override
  public void onClick(View v) {
    // The flag lives on the BulbItem, so the choice survives row reuse; getView draws the icon
    // from it again on the next bind.
    boolean selected = !item.selected;

    item.setSelected(selected);
    v.setSelected(selected);

    if (slave != null && slave.getDeviceType() == 10258) {
      if (selected) {
        statusIcon.setColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY);
      } else {
        statusIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
      }
    } else {
      statusIcon.setImageResource(selected ? R.drawable.bulb_on : R.drawable.bulb_off);
    }

    UiHelper.ViewAnimator.playDefault(statusIcon).start();
  }
}
