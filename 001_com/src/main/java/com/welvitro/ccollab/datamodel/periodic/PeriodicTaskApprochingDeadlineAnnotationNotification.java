/*
 * Finds assignments that are still in the NEW state during the annotating phase of reviews nearing
 * their deadline. It keeps only the ones held in an author role and gives each the same template.
 * The base class run supplies the result limit and time thresholds, and sends the notifications.
 */
package com.welvitro.ccollab.datamodel.periodic;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.NotificationTemplate;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.Phase;

import java.util.Date;
import java.util.List;

public class PeriodicTaskApprochingDeadlineAnnotationNotification extends AbstractApprochingDeadlineReviewTask {

	public String getTitle() {
		return "Send notifications for Reviews approaching the deadline waiting in annotation waiting for author to begin inspection";
	}

    public long getInitialDelay(Engine engine) {
        // The first run comes 55 seconds after start, while the inspection and rework tasks start
        // at 30 seconds and 5 minutes.
        return 55 * 1000;
    }

	List<Assignment> findApprochingDeadlineAssignments(Engine engine, int maxResults, long elapsedForApproachingDeadline, Date notificationDateThreshold) {
		// The result limit applies to this query before the author filter. If the query returns
		// 100 assignments and 40 are author roles, only those 40 are notified, even when more
		// author assignments qualify.
		List<Assignment> assignments = engine.assignmentsFindApprochingDeadline(maxResults, Phase.ANNOTATING, AssignmentState.NEW, false, notificationDateThreshold, true, elapsedForApproachingDeadline );

		// filter out assignments that are not author role assignments.
		return Lists.newArrayList(Iterables.filter(assignments, new Predicate<Assignment>() {
            public boolean apply(Assignment assignment) {
                return assignment.getRole().isAuthor();
            }
        }));

	}

	NotificationTemplate.TemplateType getTemplateType(Assignment stalledItem) {
		// The same template is used for every assignment, whatever its contents.
		return NotificationTemplate.TemplateType.REVIEW_APPROCHING_DEADLINE_AUTHOR_FINISH_ANNOTATING;
	}
}
