/*
 * Dialog button listener whose only action is dismissing the dialog that sent the click, so
 * nothing entered in it is applied.
 */
package com.ws.up.ui.frags;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final RenameLocateClickListener outer;

    DismissClickListener(RenameLocateClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
