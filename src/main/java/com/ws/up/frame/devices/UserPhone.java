/*
 * Device for the phone itself, stored under role type 0. After its saved state is restored, its
 * name is replaced by the PRODUCT entry that Util.collectDeviceInfo gathers.
 */
package com.ws.up.frame.devices;

import android.util.Log;

import com.ws.up.frame.UniId;
import com.ws.utils.Util;

import java.util.HashMap;
import java.util.Map;

/** A device that represents this phone. */
public class UserPhone extends BaseDevice 
{
	private static final String TAG = UserPhone.class.getSimpleName();
	
	public UserPhone( UniId _id )
	{
		super( _id );
		roleType = 0;
	}
	
	@Override
	public void save( Map storage )
	{
		super.save( storage );
	}
	
	@Override
	public Object restore( Map storage )
	{
		super.restore( storage );
		// set this phone name
		HashMap infos = new HashMap( );
		Util.collectDeviceInfo( infos );
		updateName( (String)infos.get("PRODUCT") );
        Log.i(TAG,"thisPhone name: "+getName( ));
		return this;
	}
	
}
