package com.ws.up.frame.devices;

import com.ws.up.frame.UniId;

/** A {@link BaseDevice slave device}. */
public class SlaveDevice extends BaseDevice 
{
	/** Default empty constructor, do NOT use this. */
	@Deprecated
	public SlaveDevice() 
	{
		// Every constructor sets role type 3, which is the IdManager map index for slaves.
		roleType = 3;
	}
	
	public SlaveDevice( UniId _id )
	{
		super( _id );
		roleType = 3;
	}
	
	public SlaveDevice( UniId _id, String _name )
	{
		super( _id, _name );
		roleType = 3;
	}
	
}
