/*
 * Closes the hosting activity; the view argument is ignored, so DeviceWaitTask can pass null.
 */
package com.ws.up.ui.frags.menu;

import android.view.View;

class FinishClickListener implements View.OnClickListener {

	FinishClickListener(WelcomeFragment _fragment) { fragment = _fragment; }

	@Override
	public void onClick(View v) {
		fragment.getActivity().finish();
	}

	final WelcomeFragment fragment;

}
