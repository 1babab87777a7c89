package com.ws.up.ui.frags.games;

import com.ws.utils.TaskPool;

class RoarValueWatcher implements Runnable
{
	final RoarFragment parent;
	/**
	 * Starts at 0, so readings below 1 never trigger a push.
	 */
	double lastValue = 0;

	RoarValueWatcher(RoarFragment parent)
	{
		this.parent = parent;
	}

	@Override
	public void run()
	{
		// Push only when the value moved by at least one step
		if(!(Math.abs(lastValue - parent.currentValue) < 1))
		{
			lastValue = parent.currentValue;
			// The colour push runs as its own task, outside the watcher run.
			TaskPool.getQueue().post(new BrightnessPushTask(this));
		}
	}
}
