/*
 * Periodic task that e-mails reviewers whose active assignments sit in the inspecting phase past
 * the configured stalled time, using the REVIEW_STALLED_REVIEWER_NOT_FINISHED template. Its period
 * comes from the system globals in minutes. Because the manager compares periods after each run,
 * changing that setting reschedules the task. Its first run comes 30 seconds after scheduling.
 */
package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.AssignmentState;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.NotificationMessageFactory;
import com.welvitro.ccollab.datamodel.NotificationTemplate;
import com.welvitro.ccollab.datamodel.Phase;
import com.welvitro.util.UtcDateUtils;

import java.util.Date;
import java.util.List;

class PeriodicTaskStalledInspectionNotification implements IPeriodicTask {
	/** Maximum number of notification e-mails to send per run. */
	private static final int MAX_NUM_EMAILS_PER_EXECUTION = 100;

	public String getTitle() {
		return "Send notifications for reviews stalled waiting for reviews to complete";
	}

	public long getInitialDelay(Engine engine) {
		return 30 * 1000;
	}

	public long getTimeBetweenRuns(Engine engine) {
		if(engine.getDatabaseCondition().isDataModelCompatible()) {
			// Converts minutes to milliseconds as a long, so a check interval of 15 gives 900000
			// ms.
			return engine.getSystemGlobals().getStalledInspectionCheckInterval() * (60 * 1000L);
		} else {
			return 10 * 60 * 1000; // Stalled inspection intervals aren't available; run once every 10 minutes.
		}
	}

	public void run(Engine engine) {
		long elapsedForStalled = engine.getSystemGlobals().getStalledInspectionHours() * (60 * 60 * 1000L);
		// A stalled-hours setting of zero or less makes each run do nothing.
		if(elapsedForStalled > 0) {
			long elapsedBetweenNotifications =
					engine.getSystemGlobals().getStalledInspectionRepeatHours() * (60 * 60 * 1000L);
			// Example: 24 stalled hours and 8 repeat hours give thresholds of now minus 86400000
			// ms and now minus 28800000 ms.
			Date commentDateThreshold = UtcDateUtils.UTC(System.currentTimeMillis() - elapsedForStalled);
			Date notificationDateThreshold = UtcDateUtils.UTC(System.currentTimeMillis() - elapsedBetweenNotifications);
			List<Assignment> assignments = engine.assignmentsFindStalled(MAX_NUM_EMAILS_PER_EXECUTION, Phase.INSPECTING,
					AssignmentState.ACTIVE, true, commentDateThreshold, notificationDateThreshold, true);
			for(Assignment a : assignments) {
				NotificationMessageFactory.sendNotifications(engine, null, a.getUser(), a.getReview(), null,
						NotificationTemplate.TemplateType.REVIEW_STALLED_REVIEWER_NOT_FINISHED);
			}
		}
	}
}
