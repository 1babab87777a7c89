package com.ws.up.ui.frags.games;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.utils.Util;

class RandomColorPushTask implements Runnable
{
	final ShakeDanceFragment parent;
	
	RandomColorPushTask(ShakeDanceFragment parent)
	{
		this.parent = parent;
	}
	
	@Override
	public void run()
	{
		// Each run applies the hue the shake picked, with 1.0 for the other two, to the
		// first group.
		CoreData.getFirstGroup().sendAsync(new StandardSlave.RGBCWContext(new Util.UIColor(parent.lastRandom, 1.0, 1.0), 0.0, 0.0), null);
	}
}
