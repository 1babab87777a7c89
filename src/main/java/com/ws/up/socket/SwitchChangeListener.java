/*
 * Turns each status change of a custom switch into a DeviceListAdapter.setDeviceState call for the
 * socket device given at creation, passing the new state through unchanged.
 */
package com.ws.up.socket;

import com.ws.up.ui.view.CustomSwitch;

final class SwitchChangeListener implements CustomSwitch.OnStatusChangedListener {

    private SwitchChangeListener(SocketDevice owner) {
        mOwner = owner;
    }

    public static CustomSwitch.OnStatusChangedListener create(SocketDevice owner) {
        return new SwitchChangeListener(owner);
    }

    @Override public void onStatusChanged(int state) {
        DeviceListAdapter.setDeviceState(mOwner, state);
    }

    /**
     * Each listener is bound to one device, so a switch wired to this listener always drives this
     * device.
     */
    private final SocketDevice mOwner;
}
