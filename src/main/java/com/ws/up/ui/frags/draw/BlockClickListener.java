/*
 * Turns a tap on one of the colour blocks into a full-hue colour: it moves the picker to that hue
 * at full line percent and applies the colour to every light.
 */
package com.ws.up.ui.frags.draw;

import android.view.View;

import com.ws.up.ui.config.UiHelper;
import com.ws.utils.Util;

class BlockClickListener implements View.OnClickListener
{
    BlockClickListener(final ColorDrawFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(final View v)
    {
        UiHelper.ViewAnimator.playDefault(v).start();
        if (v != null)
        {
            // There are 14 blocks, to match the 14 that ColorDrawFragment creates with ids 1 to
            // 14. Block id 4 gives (4-1)%14/14 = 3/14 ≈ 0.214, so the picker angle is about 77.1
            // degrees, the same hue the block was painted with.
            final int paletteLen = 14;
            final double h = (v.getId() - 1) % paletteLen / (double) paletteLen;
            owner.colorPicker.setAngel(h * 360.0);
            owner.colorPicker.setLinePercent(1.0);
            final Util.UIColor uc = new Util.UIColor(h, 1.0, 1.0);
            // Passing true sends the colour in whole-colour mode, so applyColor posts it without
            // the throttle.
            owner.applyColor(uc, true);
        }
    }

    final ColorDrawFragment owner;
}
