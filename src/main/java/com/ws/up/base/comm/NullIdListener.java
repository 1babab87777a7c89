/*
 * Satisfies DeviceStateListener with an empty handler, for places that need a listener but take no
 * action on changes.
 */
package com.ws.up.base.comm;

import com.ws.sdk.api.DeviceStateListener;
import com.ws.up.frame.UniId;

/**
 * Device state listener that ignores all changes
 */
class NullIdListener implements DeviceStateListener
{
    final CommServer server;

    NullIdListener(CommServer srv) {
        server = srv;
    }

    @Override
    public void onDeviceStateChanged(UniId id, boolean online) {
    }
}
