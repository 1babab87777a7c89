/*
 * Fires 20 s after startDetecting and ends the run as completed, but only when the current run
 * started more than 19 s ago, so a timeout from an earlier run does not cut a newer one short.
 */
package com.ws.up.ui.frags.games;

/** The timeout runnable */
class HeartTimeoutRunnable implements Runnable {
    final HeartFragment owner;

    HeartTimeoutRunnable(HeartFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (this.owner.detecting && System.currentTimeMillis() - this.owner.startTime > 19000) {
            this.owner.stopDetecting(false);
        }
    }
}
