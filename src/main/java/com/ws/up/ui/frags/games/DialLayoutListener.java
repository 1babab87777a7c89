package com.ws.up.ui.frags.games;

import android.view.View;

/**
 * Re-positions the dial through RoarLayoutTask each time the watched view is laid out.
 */
class DialLayoutListener implements View.OnLayoutChangeListener
{
	final RoarFragment parent;

	DialLayoutListener(RoarFragment parent)
	{
		this.parent = parent;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
		parent.handler.post(parent.layoutUpdater);
	}
}
