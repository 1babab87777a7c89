/*
 * Holds 22:00:00 on the date shared by the Dnd calendars, as the default end bound.
 */
package com.ws.up.base.services;

import java.util.GregorianCalendar;
import java.util.TimeZone;

class DndEndCalendar extends GregorianCalendar {
	
	final DoNotDisturbDetector detector;
	
	DndEndCalendar(DoNotDisturbDetector qhd, TimeZone tz) {
		super(tz);
		detector = qhd;
		set(0, 0, 0, 22, 0, 0);
	}
}
