/*
 * Passes each SimpleColorPicker change to ColorDrawFragment.applyColor with its whole-colour flag,
 * so throttling and session mode are decided there.
 */
package com.ws.up.ui.frags.draw;

import com.ws.up.ui.view.SimpleColorPicker;
import com.ws.utils.Util;

class PickerChangeListener extends SimpleColorPicker.ColorChangeListener
{
    PickerChangeListener(final ColorDrawFragment colorFragment)
    {
        this.colorFragment = colorFragment;
    }

    @Override
    public void onColorChanged(final Util.UIColor c, final boolean all)
    {
        this.colorFragment.applyColor(c, all);
    }

    final ColorDrawFragment colorFragment;
}
