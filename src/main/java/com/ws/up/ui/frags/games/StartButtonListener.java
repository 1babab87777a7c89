/*
 * Handles RoarFragment's start button. It plays the default tap animation and then calls
 * startDetecting(), which ignores taps while a run is active.
 */
package com.ws.up.ui.frags.games;

import android.view.View;

import com.ws.up.ui.config.UiHelper.ViewAnimator;

class StartButtonListener implements View.OnClickListener
{
	final RoarFragment parent;

	StartButtonListener(RoarFragment parent)
	{
		this.parent = parent;
	}

	@Override
	public void onClick(View v)
	{
		ViewAnimator.playDefault(v).start();
		parent.startDetecting();
	}
}
