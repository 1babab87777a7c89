/*
 * Entry point of the device API. It returns a ControllerImpl for a device found by UniId, the
 * timer objects, and a GroupImpl built around CoreData's first group. The timer-related fields are
 * static, so every instance hands out the same objects.
 */
package com.ws.sdk.impl;

import com.ws.sdk.api.AccessStatus;
import com.ws.sdk.api.DeviceCallback;
import com.ws.sdk.api.DeviceCommands;
import com.ws.sdk.api.DeviceToken;
import com.ws.sdk.api.IDeviceManager;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.up.frame.group.Group;

public class DeviceApiImpl implements IDeviceManager {

    private static DeviceToken scanner = new SmartLinkScanner();
    private static DeviceCommands timerConfig = new TimerConfigImpl();
    private static TimerApiImpl timerApi = new TimerApiImpl();

    @Override
    public AccessStatus getStatus(UniId id) {
        if(id == null) throw new RuntimeException("id is null!");

        // The cast expects a StandardSlave. A failed lookup throws instead of returning null, so
        // callers never receive a ControllerImpl without a device.
        StandardSlave dev = (StandardSlave) CoreData.getInstance().idManager.getDevice(id);

        if(dev == null) throw new RuntimeException("device not found!");

        return new ControllerImpl(dev);
    }

    @Override
    public DeviceCommands getCommands() {
        // getCommands returns the TimerConfigImpl, not the TimerApiImpl that getTimers returns.
        // The two implement the same interface differently.
        return timerConfig;
    }

    /**
     * The timer list and editors of the socket screens.
     */
    @Override
    public TimerApiImpl getTimers() {
        return timerApi;
    }


    @Override
    public DeviceCallback getCallback() {
        Group gp = CoreData.getFirstGroup();

        // A new wrapper is built on every call, around whatever CoreData reports as the first
        // group at that moment.
        return new GroupImpl(gp);
    }
}
