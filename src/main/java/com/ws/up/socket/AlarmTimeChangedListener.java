/*
 * Forwards each change on a time picker to the edit-alarm activity's onTimeSet, passing the
 * picker, hour and minute exactly as the picker reports them.
 */
package com.ws.up.socket;

import android.widget.TimePicker;

final class AlarmTimeChangedListener implements TimePicker.OnTimeChangedListener {

    private AlarmTimeChangedListener(EditAlarmActivity activity) {
        mActivity = activity;
    }

    /**
     * The constructor is private, so instances come only from here, and each one keeps its
     * activity in a final field.
     */
    public static TimePicker.OnTimeChangedListener create(EditAlarmActivity activity) {
        return new AlarmTimeChangedListener(activity);
    }

    @Override public void onTimeChanged(TimePicker view, int hour, int minute) {
        mActivity.onTimeSet(view, hour, minute);
    }

    private final EditAlarmActivity mActivity;
}
