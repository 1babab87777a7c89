/*
 * Sends one color command, without a callback, to the first device group. The color is derived
 * from the slot index reached through the owning animator listener.
 */
package com.ws.up.ui.frags.games;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.utils.Util;

class ColorSendTask implements Runnable {
    final BombAnimatorListener owner;

    ColorSendTask(BombAnimatorListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The color's first argument is one sixth of the slot index, so slot 3 gives 0.5 and slot
        // 0 gives 0.0; its other two arguments are fixed at 1, and the context's two trailing
        // values are zero.
        CoreData.getFirstGroup().sendAsync(
                new StandardSlave.RGBCWContext(
                        new Util.UIColor(0.16666666666666666 * owner.owner.slotIndex, 1, 1)
                        , 0
                        , 0
                )
                , null
        );
    }
}
