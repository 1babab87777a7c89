package com.ws.up.socket;

import android.view.View;

/**
 * Routes a click to the activity's toggleDay, passing the clicked view along.
 */
final class SaturdayClickListener implements View.OnClickListener {

    private SaturdayClickListener(EditAlarmActivity activity) {
        mActivity = activity;
    }

    public static View.OnClickListener create(EditAlarmActivity activity) {
        return new SaturdayClickListener(activity);
    }

    @Override public void onClick(View v) {
        mActivity.toggleDay(v);
    }

    private final EditAlarmActivity mActivity;
}
