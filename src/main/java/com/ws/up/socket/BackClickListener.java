/*
 * Forwards a click on the bound view to the edit-alarm activity's onBackClick, handing it the
 * clicked view.
 */
package com.ws.up.socket;

import android.view.View;

final class BackClickListener implements View.OnClickListener {

    private BackClickListener(EditAlarmActivity activity) {
        mActivity = activity;
    }

    /**
     * The private constructor leaves this factory as the only entry point.
     */
    public static View.OnClickListener create(EditAlarmActivity activity) {
        return new BackClickListener(activity);
    }

    @Override public void onClick(View v) {
        mActivity.onBackClick(v);
    }

    private final EditAlarmActivity mActivity;
}
