/*
 * Forwards a click to the edit-alarm activity's onRepeatClick, together with the clicked view.
 */
package com.ws.up.socket;

import android.view.View;

final class RepeatClickListener implements View.OnClickListener {

    private RepeatClickListener(EditAlarmActivity activity) {
        mActivity = activity;
    }

    /**
     * The constructor is private, so this factory is the only way to get an instance.
     */
    public static View.OnClickListener create(EditAlarmActivity activity) {
        return new RepeatClickListener(activity);
    }

    @Override public void onClick(View v) {
        mActivity.onRepeatClick(v);
    }

    private final EditAlarmActivity mActivity;
}
