/*
 * Adapts a Runnable to a share callback. Whether onDismissed() or onResult() is called, with
 * either outcome, the wrapped runnable runs.
 */
package com.ws.up.ui.frags.games;

import com.ws.up.ui.config.ShareUtil;

class RunnableCallback extends ShareUtil.ShareCallback
{
	final PinchBombFragment parent;
	final Runnable callback;
	
	RunnableCallback(PinchBombFragment parent, Runnable callback)
	{
		this.parent = parent;
		this.callback = callback;
	}

	@Override
	public void onDismissed()
	{
		callback.run();
	}
	
	@Override
	public void onResult(boolean success) 
	{
		callback.run();
	}
}
