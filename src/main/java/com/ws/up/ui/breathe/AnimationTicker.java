/*
 * A tick for ColorFragment's bubble animation. Each run posts an IconAnimator to the host
 * activity's UI thread. The animator reads this ticker's three-slot RandSlots counter and the
 * Throttle built with 290L.
 */
package com.ws.up.ui.breathe;

import com.ws.utils.RandSlots;
import com.ws.utils.Util;

class AnimationTicker 
implements Runnable {
	AnimationTicker(ColorFragment hostFrag) {
		this.host = hostFrag;
		
		counter = new RandSlots(3);
		timer = new Util.Throttle(290L);
	}
	
	final ColorFragment host;
	RandSlots counter;
	Util.Throttle timer;
	@Override
	public void run() {
		// getActivity() is used directly, so a tick that runs after the fragment detaches has no
		// activity to post to.
		host.getActivity().runOnUiThread(new IconAnimator(this));
	}
}
