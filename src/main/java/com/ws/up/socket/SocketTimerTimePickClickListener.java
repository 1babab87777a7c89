/*
 * A dialog click listener that passes the TimePicker captured at creation, the dialog and the
 * clicked button index to TimePickerListener.onTimePicked, so the listener can read the chosen
 * time when a dialog button is pressed.
 */
package com.ws.up.socket;

import android.content.DialogInterface;
import android.widget.TimePicker;

/**
 * TimePicker dialog onClick listener.
 */
final class SocketTimerTimePickClickListener implements DialogInterface.OnClickListener {

    private final SocketTimerListActivity.TimerListAdapter.TimePickerListener activity;
    /**
     * Only the picker reference is kept, so onTimePicked sees the time shown at click time, not at
     * create time.
     */
    private final TimePicker picker;

    private SocketTimerTimePickClickListener(
            SocketTimerListActivity.TimerListAdapter.TimePickerListener activity,
            TimePicker picker) {
        this.activity = activity;
        this.picker = picker;
    }

    public static DialogInterface.OnClickListener create(
            SocketTimerListActivity.TimerListAdapter.TimePickerListener activity,
            TimePicker picker) {
        return new SocketTimerTimePickClickListener(activity, picker);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.onTimePicked(picker, dialog, which);
    }
}
