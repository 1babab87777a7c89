/*
 * Refreshes the 30-second game countdown on the UI thread, showing the remaining seconds and hit
 * count, and ends the game once more than 30000 ms have passed since the fragment's start time.
 */
package com.ws.up.ui.frags.games;

class CountdownTick implements Runnable {
    final CountdownStarter owner;

    CountdownTick(CountdownStarter owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        final long milli = System.currentTimeMillis() - owner.owner.startTime;

        // Example: 12500 ms elapsed gives 30 - 12 = 18, shown as "18S". A negative difference
        // matches neither branch and changes nothing.
        if (0 <= milli && milli <= 30000L) {
            owner.owner.restTime.setText(Integer.toString(30 - (int) (milli / 1000)) + "S");
            owner.owner.hitsScore.setText(Integer.toString(owner.owner.hitCount));
        } else if (milli > 30000L) {
            owner.owner.endGame(false);
        }
    }
}
