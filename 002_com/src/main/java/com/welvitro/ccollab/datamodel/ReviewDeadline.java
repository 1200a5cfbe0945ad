package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.DeadlineStatus;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.UtcDateUtils;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;

/**
 * Encapsulates review deadline related business logic.
 */
public final class ReviewDeadline {

    private static final String REVIEW_DEADLINE_OVERDUE_TEXT = "overdue";

    private final Date deadline;
    private final int loomingNotificationDays;
    /**
     * Assigned only by isPassed(). Once true, getStatus returns OVERDUE before looking at the
     * phase.
     */
    private boolean overdue;

    private Phase reviewPhase;

    public Phase getReviewPhase() {
        return reviewPhase;
    }

    public void setReviewPhase(Phase phase) {
        reviewPhase = phase;
    }

    ReviewDeadline(Date deadlineDate, int loomingNotificationDays, Phase phase) {
        if (loomingNotificationDays < 0) {
            throw new IllegalArgumentException("looming notification days must be non-negative");
        }
        this.deadline = deadlineDate;
        this.loomingNotificationDays = loomingNotificationDays;
        this.reviewPhase = phase;
    }

    public Calendar getDeadlineAsUtc() {
        Calendar c = Calendar.getInstance(UtcDateUtils.UTC_TIMEZONE);
        c.setTime(deadline);
        return c;
    }

    /**
     * Returns true if the deadline is greater than the earliest valid date {@link Engine#MIN_DATABASE_DATE}.
     * Reviews without a defined deadline date will use this date as the deadline, so we should treat it as no deadline
     * being present in the review.
     */
    static boolean isValidDeadline(Date deadlineDate) {
        // The calendar uses the host zone, with its offset overridden by the deadline's offset.
        Calendar earliestDeadline = Calendar.getInstance();
        earliestDeadline.set(Calendar.ZONE_OFFSET, deadlineDate.getTimezoneOffset());
        earliestDeadline.setTime(Engine.MIN_DATABASE_DATE);

        // The time of day can vary significantly between the database date in the host time zone and the deadline date in
        // UTC. This can make the later deadline appear earlier, so make sure the time is set to 'end of day'.
        earliestDeadline.add(Calendar.HOUR_OF_DAY, 23);
        // The earliest date is pushed to 23:59, so any deadline on the minimum date's day still
        // counts as no deadline.
        earliestDeadline.add(Calendar.MINUTE, 59);

        // A deadline counts only if it falls strictly after that moment.
        return CompareUtils.compareDates(deadlineDate, earliestDeadline.getTime()) > 0;
    }

    /**
     * Checks if the deadline is greater than {@link Engine#MIN_DATABASE_DATE}.
     * 
     * @see #isValidDeadline(Date)
     */
    public boolean isValidDeadline() {
        return isValidDeadline(deadline);
    }

    DeadlineStatus getStatus() {
        if (overdue) {
            return DeadlineStatus.OVERDUE;
        }

        // A terminal phase is never looming or overdue unless overdue was already recorded.
        if (reviewPhase.isTerminal()) {
            return DeadlineStatus.NOT_DUE;
        }

        if (!isValidDeadline()) {
            return DeadlineStatus.NOT_DUE;
        }

        if (isPassed()) {
            return DeadlineStatus.OVERDUE;
        }
        if (null != getLoomingText()) {
            return DeadlineStatus.LOOMING;
        }
        return DeadlineStatus.NOT_DUE;
    }

    /**
     * Helper method for checking if the specified date is past the deadline.
     */
    boolean isPassed(Calendar targetDate) {
        Calendar utc = getDeadlineAsUtc();
        // A deadline is passed only after its UTC calendar day ends. With a deadline at 10:00,
        // 18:00 the same day is not passed, but 00:01 the next day is.
        return targetDate.after(utc) && !DateUtils.isSameDay(targetDate, utc);
    }

    private boolean isPassed() {
        overdue = isPassed(Calendar.getInstance(UtcDateUtils.UTC_TIMEZONE));
        return overdue;
    }

    /**
     * Helper method for checking if this date is within the looming notification period for the deadline
     */
    boolean isLooming(Calendar targetDate) {
        if (reviewPhase.isTerminal()) {
            return false;
        }
        return null != getLoomingText(targetDate);
    }

    private String getLoomingText() {
        if (reviewPhase.isTerminal()) {
            return null;
        }
        return getLoomingText(Calendar.getInstance(UtcDateUtils.UTC_TIMEZONE));
    }

    /**
     * Return the dynamically generated "wordings" of due date for the review, which is "due in x days" , "due today", etc.
     * 
     * @return loom text if loom is active. Null if no deadline is set.
     */
    String getLoomingText(Calendar targetDate) {
        String text = null;
        if (isValidDeadline() && !isPassed(targetDate)) {
            Calendar deadlineCal = getDeadlineAsUtc();
            int totalDays = daysBetween(targetDate, deadlineCal);
            // With zero notification days, only "due today" is produced.
            if (totalDays <= loomingNotificationDays) {
                text = getLoomingText(totalDays);
            }
        }
        return text;
    }

    /**
     * 0 gives "due today", 1 gives "due in 1 day", and 3 gives "due in 3 days".
     */
    private String getLoomingText(int daysUntilDeadlineDate) {
        StringBuilder s = new StringBuilder();
        s.append("due ");
        switch (daysUntilDeadlineDate) {
            case 0:
                s.append("today");
                break;
            case 1:
                s.append("in ").append(daysUntilDeadlineDate).append(" day");
                break;
            default:
                s.append("in ").append(daysUntilDeadlineDate).append(" days");
                break;
        }
        return s.toString();
    }

    /**
     * Return the current status text of the review, whether it's looming or missed deadline.
     */
    public String getStatusText() {
        if (reviewPhase.isTerminal()) {
            return null;
        }
        return getStatusText(Calendar.getInstance(UtcDateUtils.UTC_TIMEZONE));
    }

    /**
     * Returns the status text of this review deadline
     */
    String getStatusText(Calendar targetDate) {
        if (reviewPhase.isTerminal()) {
            return null;
        }

        // Overdue wins over looming text. Null means neither applies.
        return isPassed(targetDate) ? REVIEW_DEADLINE_OVERDUE_TEXT : getLoomingText(targetDate);
    }

    /*
     * This method assumes the dates are in a similar time zone and the dates are sorted from earliest to latest.
     * The time of day is ignored.
     */
    static int daysBetween(Calendar start, Calendar finish) {
        int yearDiff = finish.get(Calendar.YEAR) - start.get(Calendar.YEAR);
        int totalDays = 0;

        if (0 != yearDiff) {
            // Counts the days left in the start year. Whole years in between are added by the
            // loop, then the finish's day of year. For example, 30 Dec of a 365-day year (day 364)
            // to 2 Jan is 365 - 364 + 2 = 3.
            totalDays = start.getActualMaximum(Calendar.DAY_OF_YEAR) - start.get(Calendar.DAY_OF_YEAR);

            Calendar yearMarker = (Calendar) start.clone();
            for (int i = 1; i < yearDiff; i++) {
                yearMarker.add(Calendar.YEAR, 1);
                totalDays += yearMarker.getActualMaximum(Calendar.DAY_OF_YEAR);
            }
            totalDays += finish.get(Calendar.DAY_OF_YEAR);
        } else {
            // A finish earlier in the same year gives a negative count.
            totalDays = finish.get(Calendar.DAY_OF_YEAR) - start.get(Calendar.DAY_OF_YEAR);
        }
        return totalDays;
    }
}
