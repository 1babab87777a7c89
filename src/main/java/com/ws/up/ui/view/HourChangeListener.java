package com.ws.up.ui.view;

import android.widget.NumberPicker;

/** Hour change listener class. */
class HourChangeListener implements NumberPicker.OnValueChangeListener {

    HourChangeListener(TimePicker outer) { this.outer = outer; }

    /**
     * In 12-hour mode the 24-hour value is rebuilt from the picker and isAm. For example, 12 AM
     * gives 0, 12 PM gives 12 and 3 PM gives 15. isAm itself is not changed here.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Calculate the absolute hour value, considering also 24H vs. 12H:
      
        // Set the current hour:
        outer.hour = newVal;
        // Adjust for 12H mode:
        if (!outer.is24Hour) {
            // Adjust for midnight in 12H mode:
            if (outer.hour == 12) outer.hour = 0;
            // Adjust for afternoon in 12H mode:
            if (!outer.isAm) outer.hour += 12;
        }
      
        // Sync changes with the parent dialog:
        outer.notifyTimeChanged();
    }

    /** Outer class. */
    final TimePicker outer;
}
