/*
 * Applies a rename from a dialog's text field: the name is accepted only when its UTF-8 encoding
 * is 1 to 15 bytes, otherwise a tip toast is shown.
 */
package com.ws.up.ui.frags;

import android.content.DialogInterface;
import android.widget.EditText;

import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.ui.config.UiHelper;

import java.io.UnsupportedEncodingException;

class ModifyNameClickListener implements DialogInterface.OnClickListener {
    final RenameLocateClickListener outer;
    final EditText text;

    ModifyNameClickListener(RenameLocateClickListener outer, EditText text) {
        this.outer = outer;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int len = 0;
        try {
            len = text.getText().toString().getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e1) {
            CoreData.pushErrorReport(e1);
        }
        // E.g. Lamp is 4 bytes and passes; 16 ASCII letters or six three-byte characters (18)
        // fail. An encoding failure leaves len at 0.
        if (len > 0 && len < 16) {
            dialog.dismiss();
            outer.slave.updateName(text.getText().toString());
        } else {
            UiHelper.showToast(R.string.modify_name_tip, false);
        }
    }
}
