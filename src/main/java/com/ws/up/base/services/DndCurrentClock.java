/*
 * Copies the reference time's hour, minute and second onto the fixed date used by the other Dnd
 * calendars, so comparisons depend only on time of day.
 */
package com.ws.up.base.services;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

class DndCurrentClock extends GregorianCalendar {
	
	final DoNotDisturbDetector detector;
	final Calendar referenceTime;
	
	DndCurrentClock(DoNotDisturbDetector qhd, TimeZone tz, Calendar ref) {
		super(tz);
		detector = qhd;
		referenceTime = ref;
		set(0, 0, 0, referenceTime.get(Calendar.HOUR_OF_DAY), referenceTime.get(Calendar.MINUTE), referenceTime.get(Calendar.SECOND));
	}
}
