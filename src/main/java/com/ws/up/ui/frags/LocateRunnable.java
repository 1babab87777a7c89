/*
 * Sends the final on action to the slave, reporting to the callback the retry callback was built
 * with.
 */
package com.ws.up.ui.frags;

import com.ws.up.frame.devices.slaves.StandardSlave;

class LocateRunnable implements Runnable {
    final LocateRetryCallback owner;

    LocateRunnable(LocateRetryCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.outer.slave.performActAsync(new StandardSlave.OnOffAct(true), owner.callback);
    }
}
