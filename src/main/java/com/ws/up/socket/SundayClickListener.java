package com.ws.up.socket;

import android.view.View;

/**
 * Routes a click to the activity's toggleDay, passing the clicked view along.
 */
final class SundayClickListener implements View.OnClickListener {

    private SundayClickListener(EditAlarmActivity activity) {
        mActivity = activity;
    }

    public static View.OnClickListener create(EditAlarmActivity activity) {
        return new SundayClickListener(activity);
    }

    @Override public void onClick(View v) {
        mActivity.toggleDay(v);
    }

    private final EditAlarmActivity mActivity;
}
