/*
 * Confirms a picker dialog by storing the picker's value as the item's on or off colour preset,
 * chosen by which view opened the picker.
 */
package com.ws.up.ui.frags.scene;

import android.content.DialogInterface;
import android.widget.NumberPicker;

import com.ws.up.R;

class NumberPickerClickListener implements android.content.DialogInterface.OnClickListener {

  NumberPickerClickListener(TimerFragment.CountdownAdapter.CountPickerListener owner,
                            NumberPicker picker) {
    this.owner = owner;
    this.picker = picker;
  }

  final TimerFragment.CountdownAdapter.CountPickerListener owner;
  final NumberPicker picker;

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Clearing focus makes the NumberPicker commit any value still being typed before getValue
    // reads it.
    picker.clearFocus();
    if (owner.pickerViewId == R.id.tv_get_up_last) {
      owner.item.onColorPreset = picker.getValue();
    } else if (owner.pickerViewId == R.id.tv_go_to_sleep_last) {
      owner.item.offColorPreset = picker.getValue();
    }
    dialog.cancel();
  }
}
