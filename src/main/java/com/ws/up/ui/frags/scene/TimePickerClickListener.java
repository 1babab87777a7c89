/*
 * Confirms a time dialog: the picked hour and minute are converted to seconds through the owner
 * and stored as the item's default on or off time, selected by the view that opened the picker,
 * and then the list is redrawn.
 */
package com.ws.up.ui.frags.scene;

import android.content.DialogInterface;
import android.widget.TimePicker;

import com.ws.up.R;
import com.ws.utils.Logger;

class TimePickerClickListener implements android.content.DialogInterface.OnClickListener {

  TimePickerClickListener(TimerFragment.CountdownAdapter.TimePickerListener owner, TimePicker picker) {
    this.owner = owner;
    this.picker = picker;
  }

  final TimerFragment.CountdownAdapter.TimePickerListener owner;
  final TimePicker picker;

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Clearing focus commits a typed value before the hour and minute are read.
    picker.clearFocus();

    int hour = picker.getCurrentHour();
    int minute = picker.getCurrentMinute();
    if (owner.pickerViewId == R.id.tv_get_up_time) {
      owner.item.defaultOnTime = owner.toSeconds(hour, minute);
    } else if (owner.pickerViewId == R.id.tv_sleep_time) {
      owner.item.defaultOffTime = owner.toSeconds(hour, minute);
    }
    Logger.debug("dev_user", "hour:" + hour + ", minute:" + minute);
    owner.adapter.notifyDataSetChanged();
    dialog.cancel();
  }
}
