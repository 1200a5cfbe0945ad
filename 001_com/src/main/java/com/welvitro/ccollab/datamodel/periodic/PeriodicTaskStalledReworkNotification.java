/*
 * Finds assignments still active in the rework phase. It picks each one's notification template by
 * checking whether the assignment's user is among the review's authors.
 */
package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.NotificationTemplate;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.Phase;

import java.util.Date;
import java.util.List;

class PeriodicTaskStalledReworkNotification extends AbstractStalledReviewTask
{

    @Override
    public String getTitle()
    {
        return "Send notifications for Reviews stalled waiting for rework to complete";
    }

    @Override
    public long getInitialDelay( Engine engine )
    {
        // First run 300000 ms (five minutes) after scheduling.
        return 300000L;
    }

    @Override
    List<Assignment> findStalledAssignments( Engine engine, int maxResults, Date commentDateThreshold, Date notificationDateThreshold )
    {
        return engine.assignmentsFindStalled( maxResults, Phase.REWORK, AssignmentState.ACTIVE, false, commentDateThreshold, notificationDateThreshold, true );
    }

    @Override
    NotificationTemplate.TemplateType getTemplateType( Assignment stalledItem )
    {
        // For a review with authors A and B, an assignment for A gets
        // REVIEW_STALLED_AUTHOR_NOT_REWORKING, while one for any other participant gets the LIST_
        // variant.
        if( stalledItem.getReview().getAuthors().contains( stalledItem.getUser() ) )
        {
            return NotificationTemplate.TemplateType.REVIEW_STALLED_AUTHOR_NOT_REWORKING;
        } else
        {
            return NotificationTemplate.TemplateType.LIST_REVIEW_STALLED_AUTHOR_NOT_REWORKING;
        }
    }
}
