package com.ws.up.socket;

import android.view.View;

/**
 * Routes a click to the activity's toggleDay, passing the clicked view along.
 */
final class FridayClickListener implements View.OnClickListener {

    private FridayClickListener(EditAlarmActivity activity) {
        mActivity = activity;
    }

    public static View.OnClickListener create(EditAlarmActivity activity) {
        return new FridayClickListener(activity);
    }

    @Override public void onClick(View v) {
        mActivity.toggleDay(v);
    }

    private final EditAlarmActivity mActivity;
}
