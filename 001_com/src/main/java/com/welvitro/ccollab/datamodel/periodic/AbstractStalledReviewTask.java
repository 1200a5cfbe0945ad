package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.NotificationMessageFactory;
import com.welvitro.ccollab.datamodel.NotificationTemplate;
import com.welvitro.util.UtcDateUtils;

import java.util.Date;
import java.util.List;

/**
 * Base class for finding reviews stalled, and sending messages to the responsible user.
 */
public abstract class AbstractStalledReviewTask implements IPeriodicTask {
    /**
     * Implimentators should use this to find stalled items, this matches up to corresponding phase/finished/assignment state logic.
     * 
     * @param engine Attached engine
     * @param maxResults Max number of results returned by taks
     * @param commentDateThreshold Reviews without comments after this date will be included in the results (stalled only matters if its older then)
     * @param notificationDateThreshold Notifications will not be sent for items with an notification date after this date
     * @return List of Assignments that meet the criteria of being sent a notification.
     */
	abstract List<Assignment> findStalledAssignments(final Engine engine, final int maxResults, final Date commentDateThreshold, final Date notificationDateThreshold);

    /**
     * Implimentators should specify the template type to be used.  The assignment passed in is a review assignment from the list returned
     * by {@link #findStalledAssignments(Engine,int,java.util.Date,java.util.Date)};
     * 
     * @param stalledItem Assignment matching the query returned by {@link #findStalledAssignments(Engine,int,java.util.Date,java.util.Date)};
     * @return Correct template for the Assignemnt passed in.
     */
    abstract NotificationTemplate.TemplateType getTemplateType(Assignment stalledItem);

	/**
	 * Returns milliseconds, converted from the minutes setting (for example 15 -> 900000), with
	 * 60L keeping the product in long arithmetic. If the data model is not compatible, a fixed
	 * 600000 ms is used instead.
	 */
	public long getTimeBetweenRuns(Engine engine) {
		if (engine.getDatabaseCondition().isDataModelCompatible()) {
			return engine.getSystemGlobals().getStalledInspectionCheckInterval() * 60L * 1000;
		} else {
			return 10 * 60 * 1000;
		}
	}

    public void run(Engine engine) {
        // Get the interval in milliseconds.
        final long elapsedForStalled = engine.getSystemGlobals().getStalledInspectionHours() * 60L * 60 * 1000;

        // If no stalled inspection hours are configured then nothing is to be done, as
        // there is no time threshold for sending notices.
        if(elapsedForStalled > 0) {
            // Get the repeat interval in milliseconds.
            final long elapsedBetweenNotifications = engine.getSystemGlobals().getStalledInspectionRepeatHours() * 60L * 60 * 1000;

            // A review counts as stalled when it has no comments after this point. For example, 48
            // stalled hours puts the threshold 172800000 ms before now.
            final Date commentDateThreshold = UtcDateUtils.UTC(System.currentTimeMillis() - elapsedForStalled);
            // Assignments notified after this point are not notified again in this run. A repeat
            // of 0 hours puts the threshold at now.
            final Date notificationDateThreshold = UtcDateUtils.UTC(System.currentTimeMillis() - elapsedBetweenNotifications);

            // Caps the results per run, default 100. A non-numeric property value throws
            // NumberFormatException before any query runs.
            final int max_num_emails_per_excution = Integer.parseInt(System.getProperty(MAX_NUM_EMAILS_PER_EXECUTION, "100"));
            final List<Assignment> assignments = findStalledAssignments(engine, max_num_emails_per_excution, commentDateThreshold, notificationDateThreshold);

            // There is no deadline check here, unlike the deadline tasks. Every assignment
            // returned is notified.
            for (Assignment assignment : assignments) {
                // Queue messages now
                NotificationMessageFactory.sendNotifications(
                        engine,
                        null,
                        assignment.getUser(),
                        assignment.getReview(),
                        null,
                        getTemplateType(assignment));
            }
        }
    }
}
