/*
 * Flips the picker's mode through setMode on each click: 0 becomes 1 and 1 becomes 0.
 */
package com.ws.up.ui.view;

import android.view.View;

class ModeToggleClickListener implements View.OnClickListener {
    final SimpleColorPicker picker;
    
    ModeToggleClickListener(SimpleColorPicker picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(View view) {
        picker.setMode((picker.mode + 1) % 2);
    }
}
