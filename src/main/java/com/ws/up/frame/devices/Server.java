/*
 * Server device that saves and restores its domain list under the key "domains", in addition to
 * the BaseDevice state.
 */
package com.ws.up.frame.devices;

import com.ws.utils.ISRUtil;

import java.util.Map;

/** Represents a server. */
public class Server extends BaseDevice 
{
	
	public static final String[] DEFAULT_DOMAINS = { "logical_server.example" };
	
	String[] domains;
	
	@Override
	public void save( Map storage )
	{
		super.save( storage );
		ISRUtil.saveArray( domains, "domains", storage );
	}
	
	@Override
	public Object restore( Map storage )
	{
		super.restore( storage );
		// Runs after the base restore, in the same order as save.
		domains = (String[])ISRUtil.restoreArray( domains, "domains", storage );
		return this;
	}
	
}
