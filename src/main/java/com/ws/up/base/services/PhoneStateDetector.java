/*
 * Ties phone events to LED flashing. OutgoingCallReceiver owns a CallStateListener registered with
 * TelephonyManager, and SmsStateReceiver schedules an SmsStateToggle on incoming SMS broadcasts.
 * Both read the static doNotDisturb, which each constructor call replaces. Construction registers
 * both at once, and listenPhoneState and setSmsReceiverEnabled later switch them on or off.
 */
package com.ws.up.base.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ws.up.frame.CoreData;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;

/**
 * Detector to check if any phone state is changed.
 * 
 * <li>SmsStateReceiver.<br/>
 * <li>OutgoingCallReceiver.<br/>
 */
public class PhoneStateDetector {
	
	static final String tag = PhoneStateDetector.class.getSimpleName();
	
	/**
	 * Null means there is no detector, so both receivers flash without any time check.
	 */
	static DoNotDisturbDetector doNotDisturb = null;
	
	@Deprecated
	public PhoneStateDetector() {
		this(CoreData.getInstance().taskManager.doNotDisturb);
	}
	
	public PhoneStateDetector(DoNotDisturbDetector qHours) {
		doNotDisturb = qHours;
		outgoingCallReceiver = new OutgoingCallReceiver(CoreData.application);
		smsReceiver = new SmsStateReceiver();
	}
	
	public void listenPhoneState(boolean onOff) {
		// getSystemService can return null, so the listener is switched only when the service
		// exists.
		TelephonyManager manager = (TelephonyManager)CoreData.application.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null) {
			Log.e(tag, "listenPhoneState failed!");
		} else {
			manager.listen(outgoingCallReceiver.listener, onOff ? PhoneStateListener.LISTEN_CALL_STATE : PhoneStateListener.LISTEN_NONE);
		}
	}
	
	private OutgoingCallReceiver outgoingCallReceiver;
	
	private SmsStateReceiver smsReceiver;
	
	public void setSmsReceiverEnabled(boolean onOff) {
		smsReceiver.setRegistered(onOff);
	}
	
	public static class SmsStateReceiver extends BroadcastReceiver {
		
		/**
		 * onReceive copies maxCount into remaining, and SmsStateToggle decrements it once per run
		 * and stops at zero, so one burst is six toggle runs.
		 */
		private final int maxCount = 6;
		private final int intervalMs = 500;
		
		int remaining = 0;
		private Util.Throttle throttle = new Util.Throttle(3000L);
		
		public SmsStateReceiver() {
			setRegistered(true);
		}
		
		private boolean registered = false;
		
		/**
		 * Android throws IllegalArgumentException when unregistering a receiver that is not
		 * registered, so a call that asks for the state the receiver is already in does nothing.
		 */
		public void setRegistered(boolean register) {
			if (register == registered)
				return;
			IntentFilter intf = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
			if (register)
				CoreData.application.registerReceiver(this, intf);
			else
				CoreData.application.unregisterReceiver(this);
			// This is recorded only after the register or unregister call returns, so a call that
			// throws leaves the old state.
			registered = register;
		}
		
		boolean smsEnabled = true;
		
		private Runnable pollTask = new SmsStateToggle(this);
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The throttle is checked last, so broadcasts rejected by action or setting consume no
			// slot.
			if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED") && CoreData.getInstance().uiConfig.enableSmsDetect && throttle.tryAcquire()) {
				if (doNotDisturb == null || doNotDisturb.isInQuietHours()) {
					// Resetting the countdown makes a new SMS restart the burst at its always-on
					// first step.
					remaining = maxCount;
					TaskPool.getQueue().schedule(pollTask, intervalMs, 0);
				}
			}
		}
	}
	
	public class OutgoingCallReceiver extends BroadcastReceiver {
		
		public PhoneStateListener listener = new CallStateListener(this);
		
		public OutgoingCallReceiver(Context context) {
			TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
				Log.i(tag, "Detected a new out call!");
			} else {
				// Any broadcast other than a new outgoing call re-registers the same listener for
				// call state.
				TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		}
	}
}
