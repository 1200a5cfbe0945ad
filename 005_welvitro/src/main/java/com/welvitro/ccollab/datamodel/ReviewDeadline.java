/*
 * Classifies a review deadline against a date as not due, looming (within a set number of days) or
 * overdue, and turns that into text such as "due in 2 days" or "overdue". Dates are compared as
 * UTC calendars, and a deadline only counts as passed from the day after its date. A deadline at
 * or near the minimum database date is inactive and never due.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.util.CompareUtils;
import com.welvitro.util.UtcDateUtils;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;

public final class ReviewDeadline {

    public static enum Status {
        /**
         * The priority values rank the statuses from least to most urgent.
         */
        NOT_DUE(0), LOOMING(1), OVERDUE(2);

        private final int priority;

        Status(int priority) {
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }
    }

    private static final String REVIEW_DEADLINE_OVERDUE_TEXT = "overdue";
    private final Date deadline;
    private final int loomingNotificationDays;
    /**
     * This flag is set only through isPassed(). Once it is true, getStatus() returns OVERDUE
     * without checking the clock again.
     */
    private boolean overdue; /* Write-once flag */


    ReviewDeadline(Date deadline, int loomingNotificationDays) {
        if( loomingNotificationDays < 0 ) {
            throw new IllegalArgumentException("looming notification days must be non-negative");
        }
        this.deadline = deadline;
        this.loomingNotificationDays = loomingNotificationDays;
    }

    public Calendar getDeadlineAsUtc() {
        Calendar c = Calendar.getInstance(UtcDateUtils.UTC_TIMEZONE);
        c.setTime(deadline);
        return c;
    }

    static boolean isActive(Date deadline) {
        Calendar earliestDeadline = Calendar.getInstance();
        earliestDeadline.set(Calendar.ZONE_OFFSET, deadline.getTimezoneOffset());
        earliestDeadline.setTime(Engine.MIN_DATABASE_DATE);
        // The cutoff is 23:59 after the minimum database date. A deadline must be strictly later
        // than this to be active, which treats a deadline left at that default as unset.
        earliestDeadline.add(Calendar.HOUR_OF_DAY, 23);
        earliestDeadline.add(Calendar.MINUTE, 59);
        return CompareUtils.compareDates(deadline, earliestDeadline.getTime()) > 0;
    }

    public boolean isActive() {
        return isActive(deadline);
    }

    Status getStatus() {
        // Putting this check first makes the overdue state stick for the life of this object.
        if( overdue ) {
            return Status.OVERDUE;
        } else if( !isActive() ) {
            return Status.NOT_DUE;
        } else if( isPassed() ) {
            return Status.OVERDUE;
        } else if( null != getLoomingText() ) {
            return Status.LOOMING;
        } else {
            return Status.NOT_DUE;
        }
    }

    public Status getStatus(Calendar calendarDate, boolean inProgress) {
        if( !isActive() ) {
            return Status.NOT_DUE;
        } else if( isPassed(calendarDate) ) {
            return Status.OVERDUE;
        } else if( inProgress && null != getLoomingText(calendarDate) ) {
            return Status.LOOMING;
        } else {
            return Status.NOT_DUE;
        }
    }

    boolean isPassed(Calendar targetDate) {
        Calendar utc = getDeadlineAsUtc();
        // Both the time and the calendar day must be later. For example, a deadline at 10:00 is
        // not passed at 18:00 on the same day.
        return targetDate.after(utc) && !DateUtils.isSameDay(targetDate, utc);
    }

    private boolean isPassed() {
        overdue = isPassed(Calendar.getInstance(UtcDateUtils.UTC_TIMEZONE));
        return overdue;
    }

    boolean isLooming(Calendar targetDate) {
        return null != getLoomingText(targetDate);
    }

    private String getLoomingText() {
        return getLoomingText(Calendar.getInstance(UtcDateUtils.UTC_TIMEZONE));
    }

    String getLoomingText(Calendar targetDate) {
        String text = null;
        if( isActive() && !isPassed(targetDate) ) {
            Calendar deadlineCal = getDeadlineAsUtc();
            int totalDays = UtcDateUtils.daysBetween(targetDate, deadlineCal);
            // With loomingNotificationDays 3, a target 2 days before the deadline gives "due in 2
            // days", and 5 days before gives null.
            if( totalDays <= loomingNotificationDays ) {
                text = getLoomingText(totalDays);
            }
        }
        return text;
    }

    private String getLoomingText(int daysUntilDeadlineDate) {
        StringBuilder s = new StringBuilder();
        s.append("due ");

        switch( daysUntilDeadlineDate ) {
            // Zero days reads "due today", one day uses the singular "day", and every other count
            // uses "days".
            case 0:
                s.append("today");
                break;
            case 1:
                s.append("in ").append(daysUntilDeadlineDate).append(" day");
                break;
            default:
                s.append("in ").append(daysUntilDeadlineDate).append(" days");
        }
        return s.toString();
    }

    public String getStatusText() {
        return getStatusText(Calendar.getInstance(UtcDateUtils.UTC_TIMEZONE));
    }

    String getStatusText(Calendar targetDate) {
        // Returns "overdue", the looming text, or null when the deadline is neither passed nor
        // close.
        return isPassed(targetDate) ? REVIEW_DEADLINE_OVERDUE_TEXT : getLoomingText(targetDate);
    }
}
