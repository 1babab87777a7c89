/*
 * Built by HeartCallback with the latest BPM and run on the task pool, it sends one non-repeating
 * keyframe context to the first device group, timed to the heartbeat.
 */
package com.ws.up.ui.frags.games;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.StandardSlave;

/** The worker task doing the breath */
class BreathRunnable implements Runnable {
    final HeartCallback owner;
    final int bpm;
    double[][] keyframes;

    BreathRunnable(HeartCallback owner, int bpm) {
        this.owner = owner;
        this.bpm = bpm;
        this.keyframes = new double[2][5];
    }

    @Override
    public void run() {
        // Seconds per beat; 75 bpm gives 0.8 s, so each row's fourth value is 0.4 s.
        double s = 60.0 / this.bpm;
        this.keyframes[0][0] = 0.0;
        this.keyframes[0][1] = 1.0;
        this.keyframes[0][2] = 1.0;
        this.keyframes[0][3] = s / 2.0;
        this.keyframes[0][4] = 0.0;
        // The two rows differ only in their third value (1.0, then 0.0); fromRows builds the
        // context from these rows.
        this.keyframes[1][0] = 0.0;
        this.keyframes[1][1] = 1.0;
        this.keyframes[1][2] = 0.0;
        this.keyframes[1][3] = s / 2.0;
        this.keyframes[1][4] = 0.0;
        StandardSlave.RGBCWContext context = StandardSlave.RGBCWContext.fromRows(this.keyframes);
        context.setRepeat(false);
        CoreData.getFirstGroup().sendAsync(context, null);
    }
}
