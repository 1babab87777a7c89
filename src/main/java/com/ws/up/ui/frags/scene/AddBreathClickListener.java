/*
 * Handles taps on the add-breath button by playing the default tap animation and opening fragment
 * 20, the same one the edit button opens.
 */
package com.ws.up.ui.frags.scene;

import android.view.View;

import com.ws.up.ui.config.UiHelper;

class AddBreathClickListener implements View.OnClickListener {
	
	final BreathFragment host;
	
	AddBreathClickListener(final BreathFragment host) {
		this.host = host;
	}	

	@Override
	public void onClick(View v) {
		UiHelper.ViewAnimator.playDefault(v).start();
		UiHelper.openFragment(20);
	}
}
