/*
 * Holds a hue fraction, saturation and value captured by PickerTouchListener, together with that
 * event's release flag. On dispatch it builds the color, paints the center dot with it and passes
 * it to the listener.
 */
package com.ws.up.ui.view;

import com.ws.utils.ByteUtil;
import com.ws.utils.CallbackDispatcher;
import com.ws.utils.Util;

class PickerColorCallback implements CallbackDispatcher.Callback<SimpleColorPicker.ColorChangeListener> {

    final PickerTouchListener outer;
    final double hue;
    final double saturation;
    final double value;
    final ByteUtil.ReleaseFlag touchState;

    PickerColorCallback(PickerTouchListener outer, double angel, double radio, double linePercent,
                        ByteUtil.ReleaseFlag touchState) {
        this.outer = outer;
        this.hue = angel;
        this.saturation = radio;
        this.value = linePercent;
        this.touchState = touchState;
    }

    @Override
    public void dispatch(SimpleColorPicker.ColorChangeListener listener) {
        Util.UIColor uiColor = new Util.UIColor(hue, saturation, value);
        outer.picker.centerColorDot.setBackgroundColor(uiColor.d());
        // released is read from the flag object at dispatch time and is true only for an ACTION_UP
        // event.
        listener.onColorChanged(uiColor, touchState.released);
    }
}
