/*
 * Sends one colour to the first device group as an RGBCW context. The session mode depends on
 * whether the change is a whole-colour change.
 */
package com.ws.up.ui.frags.draw;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.utils.Util;

class ColorApplyTask implements Runnable
{
    ColorApplyTask(final ColorDrawFragment owner, final Util.UIColor color, final boolean all)
    {
        this.owner = owner;
        this.color  = color;
        this.all    = all;
    }

    @Override
    public void run()
    {
        // A whole-colour change uses the DEFAULT session config; every other change uses NO_LOCK.
        CoreData.getFirstGroup().sendWithMode(
                new StandardSlave.RGBCWContext(color), null,
                all ? BaseDevice.SessionConfig.DEFAULT : BaseDevice.SessionConfig.NO_LOCK);
    }

    final ColorDrawFragment owner;
    final Util.UIColor   color;
    final boolean        all;
}
