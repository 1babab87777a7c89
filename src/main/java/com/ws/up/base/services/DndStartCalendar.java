package com.ws.up.base.services;

import java.util.GregorianCalendar;
import java.util.TimeZone;

class DndStartCalendar extends GregorianCalendar {
	
	final DoNotDisturbDetector detector;
	
	DndStartCalendar(DoNotDisturbDetector qhd, TimeZone tz) {
		// This calendar is fixed at 07:30:00 on the same date as the other Dnd calendars.
		super(tz);
		detector = qhd;
		set(0, 0, 0, 7, 30, 0);
	}
}
