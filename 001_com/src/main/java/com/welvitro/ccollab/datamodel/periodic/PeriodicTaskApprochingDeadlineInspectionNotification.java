/*
 * Finds ACTIVE assignments in the inspecting phase of reviews nearing their deadline and gives
 * each one the reviewer-not-finished template. The base class run sends the notifications.
 */
package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.NotificationTemplate;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.Phase;

import java.util.Date;
import java.util.List;

public class PeriodicTaskApprochingDeadlineInspectionNotification extends AbstractApprochingDeadlineReviewTask {
	public String getTitle() {
		return "Send notifications for Reviews approching the deadline waiting for reviewers to complete" ;
	}

    public long getInitialDelay(Engine engine) {
        // The first run comes 30 seconds after start.
        return 30 * 1000;
    }

	List<Assignment> findApprochingDeadlineAssignments(Engine engine, int maxResults, long elapsedForApproachingDeadline, Date notificationDateThreshold) {
		// Unlike the annotation task, no role filter is applied, so every returned assignment is
		// notified.
		return engine.assignmentsFindApprochingDeadline(maxResults, Phase.INSPECTING, AssignmentState.ACTIVE, true, notificationDateThreshold, true, elapsedForApproachingDeadline );
	}

	NotificationTemplate.TemplateType getTemplateType(Assignment stalledItem) {
		return NotificationTemplate.TemplateType.REVIEW_APPROCHING_DEADLINE_REVIEWER_NOT_FINISHED;
	}
}
