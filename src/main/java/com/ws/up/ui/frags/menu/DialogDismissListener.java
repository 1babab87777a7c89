/*
 * Dismisses the dialog it is attached to when pressed. SwitchChangeListener uses it as the only
 * button of the widget tip dialog, which is otherwise not cancelable.
 */
package com.ws.up.ui.frags.menu;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {
    final SwitchChangeListener owner;

    DialogDismissListener(SwitchChangeListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        di.dismiss();
    }
}
