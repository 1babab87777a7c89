/*
 * Forwards a click to the edit-alarm activity's onTimeClick, together with the clicked view.
 */
package com.ws.up.socket;

import android.view.View;

final class TimeClickListener implements View.OnClickListener {

    private TimeClickListener(EditAlarmActivity activity) {
        mActivity = activity;
    }

    /**
     * The constructor is private, so this factory is the only way to get an instance.
     */
    public static View.OnClickListener create(EditAlarmActivity activity) {
        return new TimeClickListener(activity);
    }

    @Override public void onClick(View v) {
        mActivity.onTimeClick(v);
    }

    private final EditAlarmActivity mActivity;
}
