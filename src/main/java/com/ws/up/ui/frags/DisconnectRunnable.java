/*
 * Posted by joinSelection 3000 ms after a join, it logs and disconnects every item of the group it
 * was given, the bulbs dropped from the selection.
 */
package com.ws.up.ui.frags;

import android.util.Log;

import com.ws.up.frame.group.Group;

class DisconnectRunnable implements Runnable {
    final BulbSelectFragment owner;
    final Group group;

    DisconnectRunnable(BulbSelectFragment owner, Group group) {
        this.owner = owner;
        this.group = group;
    }

    @Override
    public void run() {
        Log.i(BulbSelectFragment.TAG,"To be disconnected: " + group.getItems());
        group.disconnectItems();
    }
}
