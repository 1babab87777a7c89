/*
 * A StandardSlave subclass that adds only a deprecated no-argument constructor.
 */
package com.ws.up.frame.devices.slaves;

public class Plug extends StandardSlave {

	@Deprecated
	public Plug() 
	{}

}
