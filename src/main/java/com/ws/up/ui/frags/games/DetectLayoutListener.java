package com.ws.up.ui.frags.games;

import android.view.View;

/**
 * Places the sprites, barrel and boards through LayoutPositionTask each time the watched view is
 * laid out.
 */
class DetectLayoutListener implements View.OnLayoutChangeListener
{
	final PinchBombFragment parent;

	DetectLayoutListener(PinchBombFragment parent)
	{
		this.parent = parent;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
		parent.handler3.post(parent.finishRunnable);
	}
}
