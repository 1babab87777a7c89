/*
 * Callback for a device going online or offline, keyed by UniId.
 */
package com.ws.sdk.api;

import com.ws.up.frame.UniId;

public interface DeviceStateListener {
    // 设备上下线
    void onDeviceStateChanged(final UniId deviceId, final boolean online);
}
