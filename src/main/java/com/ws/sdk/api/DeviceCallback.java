/*
 * Empty interface with no members, returned by IDeviceManager.getCallback.
 */
package com.ws.sdk.api;

public interface DeviceCallback {
}
