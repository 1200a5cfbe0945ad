package com.welvitro.util;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A user's working week: the time zone, and when the working day starts and ends, in
 * milliseconds after midnight.
 */
public class Workweek {
	private final TimeZone timeZone;
	private final long dayStartMillis;
	private final long dayEndMillis;

	public Workweek(TimeZone timeZone, long dayStartMillis, long dayEndMillis) {
		this.timeZone = timeZone;
		this.dayStartMillis = dayStartMillis;
		this.dayEndMillis = dayEndMillis;
	}

	/**
	 * Midnight at the start of the Monday on or before the calendar's day, in its time zone.
	 */
	public static Calendar getMondayBefore(Calendar day) {
		Calendar monday = (Calendar) day.clone();
		monday.set(Calendar.HOUR_OF_DAY, 0);
		monday.set(Calendar.MINUTE, 0);
		monday.set(Calendar.SECOND, 0);
		monday.set(Calendar.MILLISECOND, 0);
		int daysSinceMonday = (monday.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
		monday.add(Calendar.DAY_OF_MONTH, -daysSinceMonday);
		return monday;
	}

	@Override
	public String toString() {
		return timeZone.getID() + " " + dayStartMillis + "-" + dayEndMillis;
	}
}
