/*
 * Runs an embedded database backup once a day at a wall-clock HH:MM time. The time is read from a
 * system property, or 03:30 when the property is absent or invalid. The initial delay is the time
 * from now to the next such moment, and after that the job repeats every 24 hours.
 */
package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.util.DateFormats;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PeriodicTaskHsqldb implements IPeriodicTask {
	private static final String BACKUP_TIME_PROPERTY = "com.welvitro.embedded_db.backup_time";
	/**
	 * Accepts one- or two-digit hours and two-digit minutes with optional surrounding spaces, so "
	 * 7:05 " matches and "7:5" does not.
	 */
	private static final Pattern BACKUP_TIME_PATTERN = Pattern.compile("^[ ]*([0-9]{1,2}):([0-9]{2})[ ]*$");

	private static final String DEFAULT_BACKUP_TIME = "03:30";

	private static final Log LOG = LogFactory.getLog(PeriodicTaskHsqldb.class);

	public PeriodicTaskHsqldb() {
		// do nothing here
	}

    /**
     * An unparsable property value is logged as a warning and replaced by the default, so a delay
     * is always returned. For example, at 10:00 with the 03:30 default the next backup is tomorrow
     * at 03:30, a delay of 17.5 hours or 63,000,000 ms.
     */
    public long getInitialDelay(Engine ignored) {

		Calendar now = Calendar.getInstance();

		Calendar nextTime = null;

		String time = System.getProperty(BACKUP_TIME_PROPERTY);
		if (time != null) {
			nextTime = getNextTime(time, now);

			if (nextTime == null) {
				LOG.warn("Unable to parse HH:MM time from " + BACKUP_TIME_PROPERTY + "=" + time);
			}
		}

		if (nextTime == null) {
			nextTime = getNextTime(DEFAULT_BACKUP_TIME, now);
		}

		time = DateFormats.DATETIME.format(nextTime);

		LOG.info("Scheduling first automatic daily database backup for " + time);

		return nextTime.getTimeInMillis() - now.getTimeInMillis();
	}

	private Calendar getNextTime(final String time, final Calendar start) {
		final Calendar ERROR = null;

		Matcher m = BACKUP_TIME_PATTERN.matcher(time);
		if (!m.matches()) {
			return ERROR;
		}

		final int hours = Integer.parseInt(m.group(1));
		final int mins = Integer.parseInt(m.group(2));

		// The pattern still allows values such as "25:00" or "12:75", so range checks reject them
		// and return null.
		if (hours < 0 || hours >= 24) {
			return ERROR;
		}

		if (mins < 0 || mins >= 60) {
			return ERROR;
		}

		Calendar nextTime = Calendar.getInstance();
		nextTime.set(Calendar.HOUR_OF_DAY, hours);
		nextTime.set(Calendar.MINUTE, mins);
		nextTime.set(Calendar.SECOND, 0);

		// A time already past today moves to the same time tomorrow, so the delay is never
		// negative.
		if (nextTime.before(start)) {
			nextTime.add(Calendar.DAY_OF_MONTH, 1);
		}

		return nextTime;
	}

    public long getTimeBetweenRuns(Engine engine) {
		// 86,400,000 ms.
		return 24 * 60 * 60 * 1000; // 24 hours (every day)
	}

	public String getTitle() {
		return "HSQLDB Automatic Backups";
	}

    public void run(Engine engine) {
       engine.backupDatabase();
    }
}
