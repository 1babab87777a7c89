/*
 * Carries a color computed by AngleUpdateRunnable and hands it to a color-change listener on
 * dispatch, always with the released flag set to true.
 */
package com.ws.up.ui.view;

import com.ws.utils.CallbackDispatcher;
import com.ws.utils.Util;

class AngleColorCallback implements CallbackDispatcher.Callback<SimpleColorPicker.ColorChangeListener> {
    final AngleUpdateRunnable parent;
    final Util.UIColor color;

    AngleColorCallback(AngleUpdateRunnable parent, Util.UIColor color) {
        this.parent = parent;
        this.color = color;
    }

    @Override
    public void dispatch(SimpleColorPicker.ColorChangeListener listener) {
        listener.onColorChanged(color, true);
    }
}
