/*
 * Restores the picker from the colour saved in the shared UI config. Hue is turned into an angle,
 * brightness sets the line percent and saturation sets the radius.
 */
package com.ws.up.ui.frags.draw;

import com.ws.up.frame.CoreData;

class PickerSyncTask implements Runnable
{
    PickerSyncTask(final ColorDrawFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        // Hue is a fraction of a turn, so a saved 0.25 becomes 90 degrees.
        owner.colorPicker.setAngel(CoreData.getInstance().uiConfig.lastRGB.getHue() * 360.0);
        owner.colorPicker.setLinePercent(CoreData.getInstance().uiConfig.lastRGB.getBrightness());
        owner.colorPicker.setRadio(CoreData.getInstance().uiConfig.lastRGB.getSaturation());
    }

    final ColorDrawFragment owner;
}
