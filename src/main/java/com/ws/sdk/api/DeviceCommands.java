/*
 * Command entry points for a device, each reporting completion through an OperationCallback; only
 * addTimer is not deprecated, and getParams returns a raw HashMap.
 */
package com.ws.sdk.api;

import java.util.HashMap;

public interface DeviceCommands {
    @Deprecated
    public HashMap getParams();

    @Deprecated
    void sendCommand(long addr, int width, int height, byte type, int duration, String accountName, String password, OperationCallback listener);

    @Deprecated
    void sendCommand(long token, int id, int mode, String charSet, String mobileNum, OperationCallback listener);

    void addTimer(DeviceTimer timer, OperationCallback listener);

}
