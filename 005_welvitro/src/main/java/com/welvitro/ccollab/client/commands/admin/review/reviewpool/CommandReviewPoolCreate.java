/*
 * Adds a review-pool participant to a review. The SOAP path calls createReviewPoolAssignment with
 * the review id, group guid and role name. The JSON path wraps the base class's single Assignment
 * in an AssignmentsRequest sent through updateAssignments on the batched service.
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

public class CommandReviewPoolCreate extends AbstractReviewPoolCommand
{
    /**
     * Registers the command as "create". In the example, "last" stands for the review and
     * Reviewer=poolGroupGuid gives the role and group.
     */
    public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandReviewPoolCreate.class, "create",   "Create a Review Pool participant Role for a Review Pool Group in a Review",
            "Example:\n" +
            "\tccollab admin review pool create last Reviewer=poolGroupGuid");

    @Override
    protected void execute(Review review, String reviewPoolGroupGuid, String roleSystemName, IProgressMonitor monitor) throws CollabClientException
    {
        getSoapClient().createReviewPoolAssignment(review.getId(), reviewPoolGroupGuid, roleSystemName);
        monitor.subTask("Created Review Pool participant for " + getReviewPoolDescription(reviewPoolGroupGuid, roleSystemName));
    }

    @Override
    protected void executeJson(ReviewService reviewSvc, Integer reviewId, Assignment assignment)
    {
        AssignmentsRequest request = JsonRpcUtils.create(AssignmentsRequest.class);
        request.setReviewId(reviewId);
        // A one-element list. The call is only queued here, and the base class sends the batch
        // after this method returns.
        request.setAssignments(Lists.newArrayList(assignment));
        reviewSvc.updateAssignments(request);
    }

    @Override
    protected String getSuccessMessage(Integer reviewId)
    {
        // For guid g1, review 7 and role Reviewer this gives "Assigned Review Pool with GUID 'g1'
        // to Review #7 as Role 'Reviewer'".
        return "Assigned Review Pool with GUID '" + getReviewPoolParticipant().getReviewPoolGuid() + "' to Review #" + reviewId + " as Role '" + getReviewPoolParticipant().getRoleSystemName() + "'";
    }
}
