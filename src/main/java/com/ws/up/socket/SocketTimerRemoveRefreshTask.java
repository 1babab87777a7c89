package com.ws.up.socket;

/**
 * UI refresh task.
 */
class SocketTimerRemoveRefreshTask implements Runnable {

    final SocketTimerRemoveCallback owner;

    SocketTimerRemoveRefreshTask(SocketTimerRemoveCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The row is removed by its key (currentUtc), and the adapter is then notified so the list redraws
        // without it.
        owner.owner.adapter.removeItemById(owner.owner.item.currentUtc);
        owner.owner.adapter.notifyDataSetChanged();
    }
}
