/*
 * Router device whose saved state is exactly the BaseDevice state; save and restore only delegate
 * to it.
 */
package com.ws.up.frame.devices;

import java.util.Map;

/** Represents a router. */
public class Router extends BaseDevice {
	@Override
	public void save( Map storage )
	{
		super.save( storage );
	}
	
	@Override
	public Object restore( Map storage )
	{
		super.restore( storage );
		return this;
	}
}
