/*
 * Delivers one prebuilt color to a color-change listener, always marked as released; unlike
 * PickerColorCallback, it leaves the center dot alone.
 */
package com.ws.up.ui.view;

import com.ws.utils.CallbackDispatcher;
import com.ws.utils.Util;

class FixedColorCallback implements CallbackDispatcher.Callback<SimpleColorPicker.ColorChangeListener> {

    final SimpleColorPicker picker;
    final Util.UIColor color;

    FixedColorCallback(SimpleColorPicker picker, Util.UIColor color) {
        this.picker = picker;
        this.color = color;
    }

    @Override
    public void dispatch(SimpleColorPicker.ColorChangeListener listener) {
        listener.onColorChanged(color, true);
    }
}
