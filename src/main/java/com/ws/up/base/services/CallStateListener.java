/*
 * Flashes the first group's LED while the phone rings by driving a shared CallStateToggle, which
 * flips active and sends the matching on or off command. A ring starts the toggle only when call
 * detection is enabled and the do-not-disturb detector is null or reports true.
 */
package com.ws.up.base.services;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ws.up.frame.CoreData;
import com.ws.utils.TaskPool;

class CallStateListener extends PhoneStateListener {
	
	final PhoneStateDetector.OutgoingCallReceiver owner;
	
	CallStateListener(PhoneStateDetector.OutgoingCallReceiver r) {
		owner = r;
	}
	
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
		
		switch (state) {
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.d(PhoneStateDetector.tag, "CALL_STATE_OFFHOOK");
				// falls through: answering a ringing call ends the flashing as well
			case TelephonyManager.CALL_STATE_IDLE:
				Log.d(PhoneStateDetector.tag, "CALL_STATE_IDLE");
				if (lastState == TelephonyManager.CALL_STATE_RINGING) {
					// Ringing ended: stop flashing and leave the LED on
					TaskPool.getQueue().remove(pollTask);
					// Clearing active first makes the toggle flip it to true and send ON; clearing
					// it again makes the delayed run send ON as well.
					active = false;
					pollTask.run();
					active = false;
					TaskPool.getQueue().postDelayed(pollTask, 1000);
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				if (CoreData.getInstance().uiConfig.enableCallDetect && (PhoneStateDetector.doNotDisturb == null || (PhoneStateDetector.doNotDisturb.isInQuietHours()))) {
					TaskPool.getQueue().schedule(pollTask, 500, 0);
					Log.d(PhoneStateDetector.tag, "CALL_STATE_RINGING");
					break;
				}
				// Returning here leaves lastState unchanged, so a suppressed ring never triggers
				// the stop sequence.
				return;
			default:
				Log.d(PhoneStateDetector.tag, "Unknown phone state=" + state);
				break;
		}
		lastState = state;
	}
	
	private int lastState = TelephonyManager.CALL_STATE_IDLE;
	
	boolean active = true;
	private Runnable pollTask = new CallStateToggle(this);
}
