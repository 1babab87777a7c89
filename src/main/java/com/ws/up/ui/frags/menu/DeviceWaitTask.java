/*
 * Polls every 30 ms on the fragment's handler until the system config reports ready, then finishes
 * the activity through finishClick with a null view.
 */
package com.ws.up.ui.frags.menu;

import com.ws.up.frame.CoreData;

class DeviceWaitTask implements Runnable {

	DeviceWaitTask(WelcomeFragment _fragment) { fragment = _fragment; }

	@Override
	public void run() {
		if (CoreData.getInstance().sysConfig.isReady()) {
			// Finish automatically
			fragment.finishClick.onClick(null);
		} else {
			// Post again
			fragment.handler4.postDelayed(this, 30);
		}
	}

	final WelcomeFragment fragment;
}
