/*
 * Sends a sampled photo colour to the first device group as a group command. It raises the
 * colour's saturation before sending.
 */
package com.ws.up.ui.frags.draw;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.utils.Util;

class PhotoColorSendTask implements Runnable
{
    PhotoColorSendTask(final DrawPhotoFragment owner, final int color)
    {
        this.owner = owner;
        this.color = color;
    }

    @Override
    public void run()
    {
        final Util.UIColor c = new Util.UIColor(color);
        // Hue and brightness are kept, and saturation is raised by 0.2, so 0.5 becomes 0.7.
        final Util.UIColor c1 = new Util.UIColor(c.getHue(), c.getSaturation() + 0.2, c.getBrightness());

        CoreData.getFirstGroup().sendGroupCommand(new StandardSlave.RGBCWContext(c1), null);
    }

    final DrawPhotoFragment owner;
    final int color;
}
