/*
 * Finds assignments in the annotating phase and the NEW state, and keeps only those held by an
 * author. For each one it supplies the template for an author who has not finished annotating. The
 * period and the sending of notifications come from the stalled-review base class.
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

public class PeriodicTaskStalledAnnotationNotification extends AbstractStalledReviewTask
{
    @Override
    public String getTitle()
    {
        return "Send notifications for Reviews stalled waiting in annotation waiting for author to begin inspection";
    }

    @Override
    public long getInitialDelay( Engine engine )
    {
        // First run 55000 ms after scheduling; getTimeBetweenRuns is inherited, since it is not
        // overridden here.
        return 55000L;
    }

    @Override
    List<Assignment> findStalledAssignments( Engine engine, int maxResults, final Date commentDateThreshold, Date notificationDateThreshold )
    {
        // maxResults and both date thresholds pass through unchanged; the filter below keeps only
        // assignments whose role is author, so fewer than maxResults can come back.
        List<Assignment> assignments = engine.assignmentsFindStalled( maxResults, Phase.ANNOTATING, AssignmentState.NEW, false, commentDateThreshold, notificationDateThreshold, true );
        // Iterables.filter gives a lazy view; Lists.newArrayList copies it into a new list that
        // does not change with the query's list.
        return Lists.newArrayList( Iterables.filter( assignments, new Predicate<Assignment>()
        {
            @Override
            public boolean apply( Assignment assignment )
            {
                return assignment.getRole().isAuthor();
            }
        } ) );
    }

    @Override
    NotificationTemplate.TemplateType getTemplateType( Assignment stalledItem )
    {
        return NotificationTemplate.TemplateType.REVIEW_STALLED_AUTHOR_FINISH_ANNOTATING;
    }
}
