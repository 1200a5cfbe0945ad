/*
 * Forwards review events to the remote systems linked to a review. On a phase change, a
 * signed-review merge or a deletion, it looks up the review's relations and skips any whose remote
 * system is gone, logging an error for it. Pull-request links drive a RemoteSystemPhaseChanger,
 * and work-item links go to the remote system's work-item processor. Each handler catches its own
 * exceptions, so a failure stops the remaining relations for that event but never reaches the
 * caller. When files are added, the changelist comment goes to the engine for automatic linking.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemPhaseChanger;
import com.welvitro.ccollab.datamodel.triggers.TriggersAdapter;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generic triggers used for remote systems. Can be extended if a system needs special trigger methods.
 */
public class RemoteSystemTrigger extends TriggersAdapter
{
    private static final Log log = LogFactory.getLog(RemoteSystemTrigger.class);

    @Override
    public void reviewPhaseChanged(Review review, Phase oldPhase, Phase newPhase, User actor)
    {
        try
        {
            // Relations are looked up by this review's id.
            List<RemoteSystemReviewRelation> items = review.getEngine().remoteSystemReviewRelationFind(
                    1000, review.getId(), null, null, null, null, null);

            if(items.isEmpty())
                return;

            for(RemoteSystemReviewRelation item : items) {
                RemoteSystem rs = item.getRemoteSystem();

                if(rs == null) {
                    String errorMessage = String.format("Remote system with ID %d does not exist in database.", item.getRemoteSystemId());
                    log.error(errorMessage);
                    continue;
                }
                if (item.isPullRequest())
                {
                    RemoteSystemPhaseChanger phaseChanger = new RemoteSystemPhaseChanger(item);

                    // Branches are tested in order and the first match wins: CANCELLED to
                    // INSPECTING calls only reviewUncancelled, and COMPLETED to INSPECTING only
                    // reviewReopened. Any other transition, such as PLANNING to INSPECTING, does
                    // nothing for a pull-request link.
                    if (oldPhase == Phase.INSPECTING && newPhase == Phase.COMPLETED)
                    {
                        phaseChanger.reviewCompleted();
                    }
                    else if (newPhase == Phase.CANCELLED)
                    {
                        phaseChanger.reviewCancelled();
                    }
                    else if(oldPhase == Phase.CANCELLED && newPhase == Phase.INSPECTING)
                    {
                        phaseChanger.reviewUncancelled();
                    }
                    else if (newPhase == Phase.REJECTED)
                    {
                        phaseChanger.reviewRejected();
                    }
                    else if(oldPhase == Phase.COMPLETED && newPhase == Phase.INSPECTING)
                    {
                        phaseChanger.reviewReopened();
                    }
                    else if (newPhase == Phase.REWORK)
                    {
                        phaseChanger.reviewRework();
                    }
                } else if (item.isWorkItem()) {
                    // Work items are updated on every phase change, whatever the old and new
                    // phases are.
                    rs.getWorkitemProcessor().updateWorkItem(item);
                }
            }
        }
        catch(RemoteSystemIntegrationException e)
        {
            // Integration exceptions are logged at their own level without a stack trace; anything
            // else is logged at error with its stack trace.
            e.getLogLevel().log(log, e.getMessage());
        }
        catch(Exception e)
        {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Only pull-request links react to signing; work-item links are left untouched.
     */
    public void mergeSignedReview(Review review)
    {
        try
        {
            List<RemoteSystemReviewRelation> items = review.getEngine().remoteSystemReviewRelationFind(
                    1000, review.getId(), null, null, null, null, null);

            if (items.isEmpty())
                return;

            for(RemoteSystemReviewRelation item : items) {
                RemoteSystem rs = item.getRemoteSystem();

                if(rs == null) {
                    String errorMessage = String.format("Remote system with ID %d does not exist in database.", item.getRemoteSystemId());
                    log.error(errorMessage);
                    continue;
                }
                if (item.isPullRequest())
                {
                    RemoteSystemPhaseChanger phaseChanger = new RemoteSystemPhaseChanger(item);
                    phaseChanger.reviewSigned();
                }
            }
        }
        catch(RemoteSystemIntegrationException e)
        {
            e.getLogLevel().log(log, e.getMessage());
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void reviewDeleted(Review review)
    {
        try
        {
            List<RemoteSystemReviewRelation> items = review.getEngine().remoteSystemReviewRelationFind(
                    1000, review.getId(), null, null, null, null, null);

            if (items.isEmpty())
                return;

            for(RemoteSystemReviewRelation item : items) {
                RemoteSystem rs = item.getRemoteSystem();

                if(rs == null) {
                    String errorMessage = String.format("Remote system with ID %d does not exist in database.", item.getRemoteSystemId());
                    log.error(errorMessage);
                    continue;
                }
                if (item.isPullRequest())
                {
                    RemoteSystemPhaseChanger phaseChanger = new RemoteSystemPhaseChanger(item);
                    phaseChanger.reviewDeleted();
                }
                // Unlike reviewPhaseChanged, this is a separate if, so a relation that is both a
                // pull request and a work item gets both removals.
                if(item.isWorkItem()) {
                    rs.getWorkitemProcessor().removeWorkItem(item);
                }
            }
        }
        catch(RemoteSystemIntegrationException e)
        {
            e.getLogLevel().log(log, e.getMessage());
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void addedFiles(Review review, Changelist changelist)
    {
        // This handler has no try/catch, so an exception from linking reaches the caller, unlike
        // the other handlers.
        review.getEngine().remoteSystemAutomaticLinking(review, changelist.getComment());
    }
}
