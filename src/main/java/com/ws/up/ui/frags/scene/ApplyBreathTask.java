/*
 * Queued by ItemClickListener, sends the command stored at that listener's grid position to the
 * first device group without waiting.
 */
package com.ws.up.ui.frags.scene;

import com.ws.up.frame.CoreData;

class ApplyBreathTask implements Runnable {
	
	final ItemClickListener parent;
	
	ApplyBreathTask(final ItemClickListener parent) {
		this.parent = parent;
	}
	
	@Override
	public void run() {
		CoreData.getFirstGroup().sendAsync(BreathFragment.commands.get(parent.position), null);
	}
}
