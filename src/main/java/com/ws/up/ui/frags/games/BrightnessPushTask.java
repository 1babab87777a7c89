/*
 * Sends RoarFragment's current level to the first device group as a color point. The first
 * coordinate is fixed at 0.5 and the second is the level over 100, so it ranges 0..1.
 */
package com.ws.up.ui.frags.games;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.utils.Util;

class BrightnessPushTask implements Runnable
{
	final RoarValueWatcher parent;

	BrightnessPushTask(RoarValueWatcher parent)
	{
		this.parent = parent;
	}

	@Override
	public void run()
	{
		CoreData.getFirstGroup().sendAsync(new StandardSlave.RGBCWContext(new Util.ColorPoint((double)0.5, ((double)parent.parent.currentValue / (double)100)), 0.0, 0.0), null);
	}
}
