/*
 * A dialog click listener that passes the NumberPicker captured at creation, the dialog and the
 * clicked button index to NumberPickerListener.onPicked, so the listener can read the picker when
 * a dialog button is pressed.
 */
package com.ws.up.socket;

import android.content.DialogInterface;
import android.widget.NumberPicker;

/**
 * NumberPicker dialog onClick listener.
 */
final class SocketTimerNumberPickClickListener implements DialogInterface.OnClickListener {

    private final SocketTimerListActivity.TimerListAdapter.NumberPickerListener activity;
    /**
     * Only the picker reference is kept, so onPicked sees the picker's value at click time, not at
     * create time.
     */
    private final NumberPicker picker;


    private SocketTimerNumberPickClickListener(
            SocketTimerListActivity.TimerListAdapter.NumberPickerListener activity,
            NumberPicker picker) {
        this.activity = activity;
        this.picker = picker;
    }

    public static DialogInterface.OnClickListener create(
            SocketTimerListActivity.TimerListAdapter.NumberPickerListener activity,
            NumberPicker picker) {
        return new SocketTimerNumberPickClickListener(activity, picker);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.onPicked(picker, dialog, which);
    }
}
