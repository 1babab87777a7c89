package com.ws.up.frame.devices.slaves;

/**
 * 标记Slave类型设备
 */
public interface SlaveMarker {

	
}
