/*
 * Forwards a choice made in a dialog to the edit-alarm activity's onDoTypeSelected, passing the
 * dialog and the chosen index through unchanged.
 */
package com.ws.up.socket;

import android.content.DialogInterface;

final class AlarmDialogClickListener implements DialogInterface.OnClickListener {

    private AlarmDialogClickListener(EditAlarmActivity activity) {
        mActivity = activity;
    }

    /**
     * The constructor is private, so this factory is the only way to get an instance.
     */
    public static DialogInterface.OnClickListener create(EditAlarmActivity activity) {
        return new AlarmDialogClickListener(activity);
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        mActivity.onDoTypeSelected(dialog, which);
    }

    private final EditAlarmActivity mActivity;
}
