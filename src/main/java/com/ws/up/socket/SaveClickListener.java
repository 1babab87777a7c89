/*
 * Forwards a click to the edit-alarm activity's onSaveClick, together with the clicked view.
 */
package com.ws.up.socket;

import android.view.View;

final class SaveClickListener implements View.OnClickListener {

    private SaveClickListener(EditAlarmActivity activity) {
        mActivity = activity;
    }

    /**
     * The constructor is private, so this factory is the only way to get an instance.
     */
    public static View.OnClickListener create(EditAlarmActivity activity) {
        return new SaveClickListener(activity);
    }

    @Override public void onClick(View v) {
        mActivity.onSaveClick(v);
    }

    private final EditAlarmActivity mActivity;
}
