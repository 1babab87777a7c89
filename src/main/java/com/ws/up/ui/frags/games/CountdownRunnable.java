/*
 * Ticks once a second while HeartFragment is detecting, showing the seconds left of the 20-second
 * window on the start button and reposting itself on handler2.
 */
package com.ws.up.ui.frags.games;

import com.ws.up.R;
import com.ws.up.ui.config.UiHelper;

/** The countdown runnable */
class CountdownRunnable implements Runnable {
    final HeartFragment owner;

    CountdownRunnable(HeartFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // When detecting turns false, the task is not reposted, which ends the chain.
        if (this.owner.detecting) {
            // Whole seconds elapsed, rounded down; 7.4 s shows "(13)".
            int d = (int) ((System.currentTimeMillis() - this.owner.startTime) / 1000L);
            this.owner.startButton.setText(UiHelper.getStringRes(R.string.detecting) + " (" + (20 - d) + ")");
            this.owner.handler2.postDelayed(this, 1000);
        }
    }
}
