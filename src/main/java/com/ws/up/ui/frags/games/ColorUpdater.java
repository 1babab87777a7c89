/*
 * Turns three float channel readings from ShakeDanceFragment into one colour and sends it to the
 * first device group.
 */
package com.ws.up.ui.frags.games;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.utils.Util;

class ColorUpdater implements Runnable {
    final ShakeDanceFragment owner;
    final float red, green, blue;

    ColorUpdater(ShakeDanceFragment owner, float red, float green, float blue) {
        this.owner = owner;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    @Override
    public void run() {
        // Each channel is divided by the largest, with a floor of 3 so weak readings stay dim:
        // (6,3,1.5) gives (255,127,63), and (1.5,0.6,0.3) uses 3 and gives (127,51,25).
        float max = this.red > this.green ? this.red : this.green;
        if (max < this.blue) max = this.blue;
        if (max < 3f) max = 3f;
        CoreData.getFirstGroup().sendAsync(new StandardSlave.RGBCWContext(new Util.UIColor((int) (this.red / max * 255), (int) (this.green / max * 255), (int) (this.blue / max * 255)), 0.1, 0), null);
    }
}
