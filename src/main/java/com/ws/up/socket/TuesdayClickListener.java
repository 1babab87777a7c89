package com.ws.up.socket;

import android.view.View;

/**
 * Routes a click to the activity's toggleDay, passing the clicked view along.
 */
final class TuesdayClickListener implements View.OnClickListener {

    private TuesdayClickListener(EditAlarmActivity activity) {
        mActivity = activity;
    }

    public static View.OnClickListener create(EditAlarmActivity activity) {
        return new TuesdayClickListener(activity);
    }

    @Override public void onClick(View v) {
        mActivity.toggleDay(v);
    }

    private final EditAlarmActivity mActivity;
}
