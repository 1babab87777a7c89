/*
 * Ends detection as a completed run when a stable BPM is reported; the detecting check keeps it
 * from stopping a run already ended by timeout or pause.
 */
package com.ws.up.ui.frags.games;

/** The heart stop runnable */
class HeartStopRunnable implements Runnable {
    final HeartCallback owner;

    HeartStopRunnable(HeartCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (this.owner.owner.detecting) this.owner.owner.stopDetecting(false);
    }
}
