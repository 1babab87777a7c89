package com.ws.up.socket;

import android.view.View;

/**
 * Routes a click to the activity's toggleDay, passing the clicked view along.
 */
final class MondayClickListener implements View.OnClickListener {

    private MondayClickListener(EditAlarmActivity activity) {
        mActivity = activity;
    }

    public static View.OnClickListener create(EditAlarmActivity activity) {
        return new MondayClickListener(activity);
    }

    @Override public void onClick(View v) {
        mActivity.toggleDay(v);
    }

    private final EditAlarmActivity mActivity;
}
