/*
 * On click, asks the device-list adapter to open the timer list for the position captured at
 * creation, and passes the clicked view along.
 */
package com.ws.up.socket;

import android.view.View;

final class OwnerClickListener implements View.OnClickListener {

    private OwnerClickListener(DeviceListAdapter owner, int position) {
        mOwner = owner;
        mPosition = position;
    }

    public static View.OnClickListener create(DeviceListAdapter owner, int position) {
        return new OwnerClickListener(owner, position);
    }

    @Override public void onClick(View v) {
        mOwner.openTimerList(mPosition, v);
    }

    private final DeviceListAdapter mOwner;
    /**
     * Fixed when the listener is built, so a row that moves to another position needs a new
     * listener.
     */
    private final int mPosition;
}
