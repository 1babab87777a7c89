package com.ws.up.ui.view;

import android.widget.NumberPicker;

/** Seconds change listener class. */
class SecondChangeListener implements NumberPicker.OnValueChangeListener {

    SecondChangeListener(TimePicker outer) { this.outer = outer; }

    /**
     * The field is written directly, since the picker already shows the new value. Listeners are
     * still notified.
     */
    @Override
    public void onValueChange(NumberPicker spinner, int oldVal, int newVal) {
        // Set the current seconds:
        outer.seconds = newVal;
 
        // Sync changes with the parent dialog:
        outer.notifyTimeChanged();
    }

    /** Outer class. */
    final TimePicker outer;
}
