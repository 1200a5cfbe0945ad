/*
 * Finds ACTIVE assignments in the rework phase of reviews nearing their deadline. It picks the
 * template by whether the assigned user is one of the review's authors.
 */
package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.NotificationTemplate;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.Phase;

import java.util.Date;
import java.util.List;

public class PeriodicTaskApprochingDeadlineReworkNotification extends AbstractApprochingDeadlineReviewTask {
    public String getTitle() {
        return "Send notifications for Reviews approaching the deadline waiting for rework to complete";
    }

    public long getInitialDelay(Engine engine) {
        // The first run comes 5 minutes after start, which is 300,000 ms.
        return 5 * 60 * 1000;
    }

    List<Assignment> findApprochingDeadlineAssignments(Engine engine, int maxResults, long elapsedForApproachingDeadline, Date notificationDateThreshold) {
        return engine.assignmentsFindApprochingDeadline(maxResults, Phase.REWORK, AssignmentState.ACTIVE, false, notificationDateThreshold, true, elapsedForApproachingDeadline);
    }

    NotificationTemplate.TemplateType getTemplateType(Assignment stalledItem) {
        // Review authors get the direct author template; any other assigned user gets the LIST_
        // variant of that template.
        if(stalledItem.getReview().getAuthors().contains(stalledItem.getUser())) {
            return NotificationTemplate.TemplateType.REVIEW_APPROCHING_DEADLINE_AUTHOR_NOT_REWORKING;
        }

        return NotificationTemplate.TemplateType.LIST_REVIEW_APPROCHING_DEADLINE_AUTHOR_NOT_REWORKING;
    }
}
