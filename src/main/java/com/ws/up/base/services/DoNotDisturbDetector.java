package com.ws.up.base.services;

import android.util.Log;

import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * Do not disturb detector used to check whether alerts are allowed at the current time.
 * 
 * <li>If disabled, always returns true<br/>
 * <li>If current clock falls between "startClock" and "endClock" returns true, otherwise false.
 */
public class DoNotDisturbDetector implements ISaveRestore {
	
	private static final String tag = DoNotDisturbDetector.class.getSimpleName();
	
	/**
	 * By default start and end hold 07:30:00 and 22:00:00 local time on the same fixed date, so
	 * comparisons depend only on time of day.
	 */
	private Calendar startClock = new DndStartCalendar(this, TimeZone.getDefault());
	private Calendar endClock = new DndEndCalendar(this, TimeZone.getDefault());
	
	private boolean enabled;
	
	public DoNotDisturbDetector(boolean onOff) {
		enabled = onOff;
	}
	
	@Override
	public void save(Map out) {
		ISRUtil.saveBoolean(enabled, "isOn", out);
		ISRUtil.saveObject(startClock.getTime(), "startClock", out);
		ISRUtil.saveObject(endClock.getTime(), "endClock", out);
	}
	
	public void setEnabled(boolean onOff) {
		enabled = onOff;
	}
	
	/**
	 * Returns true when disabled, or when the local time of day lies strictly between start and end.
	 * For example, 06:00 gives false and 12:00 gives true.
	 */
	public boolean isInQuietHours() {
		boolean result = true;
		if (enabled) {
			Calendar reference = Calendar.getInstance(TimeZone.getDefault());
			// Only hour, minute and second are copied onto the shared fixed date, so before/after
			// compare time of day.
			Calendar checkCalendar = new DndCurrentClock(this, TimeZone.getDefault(), reference);
			Log.i(tag, "CurrClock: " + checkCalendar + ", start: " + startClock + ", end: " + endClock);
			result = startClock.before(checkCalendar) && endClock.after(checkCalendar);
		}
		return (result);
	}
	
	@Override
	public Object restore(Map in) {
		enabled = ISRUtil.restoreBoolean(enabled, "isOn", in);
		startClock.setTime((Date)ISRUtil.restoreObject(startClock.getTime(), "startClock", in));
		endClock.setTime((Date)ISRUtil.restoreObject(endClock.getTime(), "endClock", in));
		return (this);
	}
	
}
