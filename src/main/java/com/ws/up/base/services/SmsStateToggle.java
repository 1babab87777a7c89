package com.ws.up.base.services;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.utils.TaskPool;

class SmsStateToggle implements Runnable {
	
	final PhoneStateDetector.SmsStateReceiver receiver;
	
	SmsStateToggle(PhoneStateDetector.SmsStateReceiver ssr) {
		receiver = ssr;
	}
	
	@Override
	public void run() {
		receiver.smsEnabled = !receiver.smsEnabled;
		// With remaining at 6, the six runs send on, off, on, off, on, off, and the last then
		// sends ON again.
		if (receiver.remaining-- == 6)
			receiver.smsEnabled = true;// the first run of a flashing period always turns the LED on
		// send act to led, true is ON, false is OFF
		CoreData.getFirstGroup().sendGroupCommand(new StandardSlave.OnOffAct(receiver.smsEnabled), null);
		if (receiver.remaining <= 0) {
			TaskPool.getQueue().remove(this);
			// ensure turn LED back ON after flashing
			CoreData.getFirstGroup().sendGroupCommand(new StandardSlave.OnOffAct(true), null);
		}
	}
	
}
