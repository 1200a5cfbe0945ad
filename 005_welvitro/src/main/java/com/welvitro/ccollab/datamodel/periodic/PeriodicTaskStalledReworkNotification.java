/*
 * Periodic task that e-mails authors whose active assignments sit in the rework phase past the
 * configured stalled time, using the REVIEW_STALLED_AUTHOR_NOT_REWORKING template. It reuses the
 * stalled-inspection interval and hour settings and first runs five minutes after scheduling.
 * Unlike the reviewer task, it passes each assignment's role to the notification.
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

class PeriodicTaskStalledReworkNotification implements IPeriodicTask {
	/** Maximum number of notification e-mails to send per run. */
	private static final int MAX_NUM_EMAILS_PER_EXECUTION = 100;

	public String getTitle() {
		return "Send notifications for reviews stalled waiting for rework to complete";
	}

	public long getInitialDelay(Engine engine) {
		return 5 * 60 * 1000;
	}

	public long getTimeBetweenRuns(Engine engine) {
		if(engine.getDatabaseCondition().isDataModelCompatible()) {
			// The check interval is in minutes, so 10 becomes 600000 ms, the same as the fallback
			// period.
			return engine.getSystemGlobals().getStalledInspectionCheckInterval() * (60 * 1000L);
		} else {
			return 10 * 60 * 1000; // Stalled inspection intervals aren't available; run once every 10 minutes.
		}
	}

	public void run(Engine engine) {
		// Zero or negative stalled hours disable the run; for example, 48 hours is 172800000 ms.
		long elapsedForStalled = engine.getSystemGlobals().getStalledInspectionHours() * (60 * 60 * 1000L);
		if(elapsedForStalled > 0) {
			long elapsedBetweenNotifications =
					engine.getSystemGlobals().getStalledInspectionRepeatHours() * (60 * 60 * 1000L);
			Date commentDateThreshold = UtcDateUtils.UTC(System.currentTimeMillis() - elapsedForStalled);
			Date notificationDateThreshold = UtcDateUtils.UTC(System.currentTimeMillis() - elapsedBetweenNotifications);
			// At most 100 assignments are fetched, so no run sends more than 100 notification
			// calls.
			List<Assignment> assignments = engine.assignmentsFindStalled(MAX_NUM_EMAILS_PER_EXECUTION, Phase.REWORK,
					AssignmentState.ACTIVE, false, commentDateThreshold, notificationDateThreshold, true);
			for(Assignment a : assignments) {
				NotificationMessageFactory.sendNotifications(engine, null, a.getUser(), a.getReview(), a.getRole(),
						NotificationTemplate.TemplateType.REVIEW_STALLED_AUTHOR_NOT_REWORKING);
			}
		}
	}
}
