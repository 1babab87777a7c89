/*
 * One retry step for locating: sends an on action without a callback, then an off action whose
 * result goes to the given callback, which LocateRetryCallback sets to itself.
 */
package com.ws.up.ui.frags;

import com.ws.up.frame.devices.slaves.StandardSlave;

class RetryConnectRunnable implements Runnable {
    final LocateRetryCallback owner;
    final StandardSlave.ActResult callback;

    RetryConnectRunnable(LocateRetryCallback owner, StandardSlave.ActResult callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void run() {
        owner.outer.slave.performActAsync(new StandardSlave.OnOffAct(true), null);
        owner.outer.slave.performActAsync(new StandardSlave.OnOffAct(false), callback);
    }
}
