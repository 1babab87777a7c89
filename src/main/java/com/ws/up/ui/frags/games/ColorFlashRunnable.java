/*
 * Sends the value at BabyColorFragment's current stop to the first device group as a colour.
 */
package com.ws.up.ui.frags.games;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.utils.Util;

/** The runnable class to switch colors */
class ColorFlashRunnable implements Runnable {
    final BabyColorFragment owner;

    ColorFlashRunnable(BabyColorFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // progressStops and currentIndex are read when the task runs, not when it is built, so it
        // uses whichever index is current at that moment.
        CoreData.getFirstGroup().sendAsync(new StandardSlave.RGBCWContext(new Util.UIColor(this.owner.progressStops[this.owner.currentIndex], 1.0, 1.0), 0.0, 0.0), null);
    }
}
