package com.ws.up.socket;

import com.ws.up.base.comm.CommAddr;

/**
 * Data holder for socket device.
 */
public class SocketDevice {
    /* socket types */
    public enum DeviceType {
        SingleSocket,
        Sockets,
    }

    /* device address */
    public CommAddr addr;

    /* type */
    public DeviceType type;

    /* name */
    public String name;

    /* on/off status */
    public boolean enabled;

    /**
     * The fields are public and mutable. addr is the key that DeviceListAdapter uses to look up
     * the device's UniId.
     */
    public SocketDevice(String name, DeviceType type, boolean enabled, CommAddr addr) {
        this.name = name;
        this.type = type;
        this.enabled = enabled;
        this.addr = addr;
    }
}
