/*
 * A dialog click listener that hands the dialog and the clicked index to
 * SocketTimerListActivity.startEditorForType; the activity decides what each index selects.
 */
package com.ws.up.socket;

import android.content.DialogInterface;

/**
 * Dialog onClick listener forwarding to the activity.
 */
final class SocketTimerDeleteClickListener implements DialogInterface.OnClickListener {

    private final SocketTimerListActivity activity;

    private SocketTimerDeleteClickListener(SocketTimerListActivity activity) {
        this.activity = activity;
    }

    public static DialogInterface.OnClickListener create(SocketTimerListActivity activity) {
        return new SocketTimerDeleteClickListener(activity);
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        activity.startEditorForType(dialog, i);
    }
}
