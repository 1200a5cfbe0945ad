/*
 * Reports assignments still active in the inspecting phase as reviewers who have not finished,
 * using one notification template for every one of them.
 */
package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.NotificationTemplate;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.Phase;

import java.util.Date;
import java.util.List;

/**
 * Sends messages to users stalling a review during inspection.
 */
class PeriodicTaskStalledInspectionNotification extends AbstractStalledReviewTask
{
    @Override
    public String getTitle()
    {
        return "Send notifications for Reviews stalled waiting for reviewers to complete";
    }

    @Override
    public long getInitialDelay( Engine engine )
    {
        // First run 30000 ms after scheduling, before the annotation task (55000 ms) and the
        // rework task (300000 ms).
        return 30000L;
    }

    @Override
    List<Assignment> findStalledAssignments( Engine engine, int maxResults, Date commentDateThreshold, Date notificationDateThreshold )
    {
        // Unlike the annotation task, this returns the query result without filtering by role.
        return engine.assignmentsFindStalled( maxResults, Phase.INSPECTING, AssignmentState.ACTIVE, true, commentDateThreshold, notificationDateThreshold, true );
    }

    @Override
    NotificationTemplate.TemplateType getTemplateType( Assignment stalledItem )
    {
        return NotificationTemplate.TemplateType.REVIEW_STALLED_REVIEWER_NOT_FINISHED;
    }
}
