/*
 * Relays dialog dismissal to EditCountdownActivity.onDialogDismissed, passing the dismissed dialog
 * along so the activity handles it.
 */
package com.ws.up.socket;

import android.content.DialogInterface;

/**
 * Dismiss listener that forwards to the activity.
 */
final class EditCountdownDismissListener implements DialogInterface.OnDismissListener {

    private final EditCountdownActivity activity;

    /**
     * The constructor is private, so instances come from create, each bound to one activity.
     */
    private EditCountdownDismissListener(EditCountdownActivity activity) {
        this.activity = activity;
    }

    public static DialogInterface.OnDismissListener create(EditCountdownActivity activity) {
        return new EditCountdownDismissListener(activity);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.onDialogDismissed(dialog);
    }
}
