/*
 * Forwards an integer colour from a ColorPickerView to applyColor as a partial change, so it goes
 * through the fragment's throttle.
 */
package com.ws.up.ui.frags.draw;

import com.ws.up.ui.view.ColorPickerView;
import com.ws.utils.Util;

class ColorWheelListener implements ColorPickerView.OnColorChangedListener
{
    ColorWheelListener(final ColorDrawFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onColorChanged(final int color)
    {
        owner.applyColor(new Util.UIColor(color), false);
    }

    final ColorDrawFragment owner;
}
