package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.NotificationMessageFactory;
import com.welvitro.ccollab.datamodel.NotificationTemplate;
import com.welvitro.util.UtcDateUtils;

import java.util.Date;
import java.util.List;

/**
 * Base class for finding reviews approaching deadline, and sending messages to the responsible user.
 */
public abstract class AbstractApprochingDeadlineReviewTask implements IPeriodicTask {
	/**
	 * Implimentators should use this to find items approaching the deadline, this matches up to corresponding phase/finished/assignment state logic.
	 *
	 * @param engine Attached engine
	 * @param maxResults Max number of results returned by taks
	 * @param elapsedForApproachingDeadline Search for reviews with due date approaching in number of milliseconds
	 * @param notificationDateThreshold Notifications will not be sent for items with an notification date after this date
	 * @return List of Assignments which are approaching the due date.
	 */
	abstract List<Assignment> findApprochingDeadlineAssignments(Engine engine, int maxResults, long elapsedForApproachingDeadline, Date notificationDateThreshold);

	/**
	 * Implimentators should specify the template type to be used.  The assignment passed in is a review assignment from the list returned
	 * by {@link #findApprochingDeadlineAssignments(Engine,int,long,java.util.Date)};
	 *
	 * @param stalledItem Assignment matching the query returned by {@link #findApprochingDeadlineAssignments(Engine,int,long,java.util.Date)};
	 * @return Correct template for the Assignemnt passed in.
	 */
	abstract NotificationTemplate.TemplateType getTemplateType(Assignment stalledItem);

	/**
	 * Returns milliseconds. The setting is in minutes, so 5 gives 5 * 60 * 1000 = 300000; the 60L
	 * keeps the product in long arithmetic. If the data model is not compatible, the setting is
	 * not read and a fixed 10 minutes (600000 ms) is used.
	 */
	public long getTimeBetweenRuns(Engine engine) {
		if (engine.getDatabaseCondition().isDataModelCompatible()) {
			return engine.getSystemGlobals().getDeadlineInspectionCheckInterval() * 60L * 1000;
		} else {
			return 10 * 60 * 1000;
		}
	}

    public void run(Engine engine) {
        // Get the interval in milliseconds.
        final long elapsedForApproachingDeadline = engine.getSystemGlobals().getDeadlineInspectionHours() * 60L * 60 * 1000;

        // If no deadline inspection hours are configured then nothing is to be done, as
        // there is no time threshold for sending notices.
        if(elapsedForApproachingDeadline > 0)
        {
        	// Get the repeat interval in milliseconds.
        	final long elapsedBetweenNotifications = engine.getSystemGlobals().getDeadlineInspectionRepeatHours() * 60L * 60 * 1000;

        	// Assignments notified after this moment are left out by the query. For example, 24
        	// repeat hours puts the threshold 86400000 ms before now.
        	final Date notificationDateThreshold = UtcDateUtils.UTC(System.currentTimeMillis() - elapsedBetweenNotifications);

            // This property caps how many assignments one run handles, with a default of 100. A
            // non-numeric value throws NumberFormatException and nothing is sent in that run.
            final int max_num_emails_per_excution = Integer.parseInt(System.getProperty(MAX_NUM_EMAILS_PER_EXECUTION, "100"));
            final List<Assignment> assignments = findApprochingDeadlineAssignments(engine, max_num_emails_per_excution, elapsedForApproachingDeadline, notificationDateThreshold);

            for (Assignment assignment : assignments) {

				// Verify that the deadline is set on the review.
				if ((assignment.getReview() != null)
					&& (assignment.getReview().getDeadline() == null)) {
					// Skips an assignment only when its review exists but has no deadline. An
					// assignment with no review still gets a notice.
					continue;
				}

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
