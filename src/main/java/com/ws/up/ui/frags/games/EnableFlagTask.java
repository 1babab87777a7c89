/*
 * Sets the fragment's canStart flag to true when run; nothing here clears it again.
 */
package com.ws.up.ui.frags.games;

class EnableFlagTask implements Runnable {
    final PinchBombFragment owner;

    EnableFlagTask(PinchBombFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.canStart = true;
    }
}
