/*
 * Passes a dialog item click to EditCountdownActivity.onDoSelected, together with the options
 * array captured at creation and the clicked index, so the handler receives the index and the
 * array it refers to.
 */
package com.ws.up.socket;

import android.content.DialogInterface;

/**
 * Dialog onClick listener.
 */
final class EditCountdownItemClickListener implements DialogInterface.OnClickListener {

    private final EditCountdownActivity activity;
    /**
     * Only the array reference is stored, so changes made to it after create are visible to
     * onDoSelected.
     */
    private final String[] options;

    private EditCountdownItemClickListener(EditCountdownActivity activity, String[] options) {
        this.activity = activity;
        this.options = options;
    }

    public static DialogInterface.OnClickListener create(EditCountdownActivity activity,
                                                         String[] options) {
        return new EditCountdownItemClickListener(activity, options);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.onDoSelected(options, dialog, which);
    }
}
