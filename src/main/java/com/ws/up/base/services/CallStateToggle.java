package com.ws.up.base.services;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.StandardSlave;

class CallStateToggle implements Runnable {
	
	final CallStateListener listener;
	
	CallStateToggle(CallStateListener csl) {
		listener = csl;
	}
	
	@Override
	public void run() {
		// The flag flips before sending, so callers set active to the opposite of the state they
		// want.
		listener.active = !listener.active;
		// send act to led, true is ON, false is OFF
		CoreData.getFirstGroup().sendGroupCommand(new StandardSlave.OnOffAct(listener.active), null);
	}
	
}
