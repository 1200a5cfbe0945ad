/*
 * Removes one review-pool assignment from a review. It uses removeReviewPoolAssignment on the SOAP
 * client, or removeAssignments with a one-element AssignmentsRequest on the batched JSON service.
 */
package com.welvitro.ccollab.client.commands.admin.review.reviewpool;

import com.google.common.collect.Lists;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.jsonrpc.ReviewService;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.jsonrpc.review.Assignment;
import com.welvitro.jsonrpc.review.AssignmentsRequest;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandReviewPoolRemove extends AbstractReviewPoolCommand
{
    /**
     * Registers the command as "remove". Its argument joins the role system name and the pool
     * group guid with '='.
     */
    public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandReviewPoolRemove.class, "remove",   "Remove a Review Pool assignment from a Review",
            "Example:\n" +
            "\tccollab admin review pool remove Reviewer=poolGroupGuid");

    @Override
    protected void execute(Review review, String reviewPoolGroupGuid, String roleSystemName, IProgressMonitor monitor) throws CollabClientException
    {
        getSoapClient().removeReviewPoolAssignment(review.getId(), reviewPoolGroupGuid, roleSystemName);
        monitor.subTask("Removed Review Pool assignment for " + getReviewPoolDescription(reviewPoolGroupGuid, roleSystemName));
    }

    @Override
    protected void executeJson(ReviewService reviewSvc, Integer reviewId, Assignment assignment)
    {
        // Same request shape as create, but a different service method. The base class sends the
        // queued batch once this returns.
        AssignmentsRequest request = JsonRpcUtils.create(AssignmentsRequest.class);
        request.setReviewId(reviewId);
        request.setAssignments(Lists.newArrayList(assignment));
        reviewSvc.removeAssignments(request);
    }

    @Override
    protected String getSuccessMessage(Integer reviewId)
    {
        // For guid g1, role Reviewer and review 7 this gives "Removed Review Pool with GUID 'g1'
        // as Role 'Reviewer' from Review #7".
        return "Removed Review Pool with GUID '" + getReviewPoolParticipant().getReviewPoolGuid() + "' as Role '" + getReviewPoolParticipant().getRoleSystemName() + "' from Review #" + reviewId;
    }
}
