/*
 * Takes a review-pool assignment in a review. The SOAP path calls takeReviewPoolAssignment. The
 * JSON path sends the base class's Assignment in an AssignReviewPoolRequest to assignReviewPool on
 * the batched service.
 */
package com.welvitro.ccollab.client.commands.admin.review.reviewpool;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.jsonrpc.ReviewService;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.jsonrpc.review.AssignReviewPoolRequest;
import com.welvitro.jsonrpc.review.Assignment;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandReviewPoolTake extends AbstractReviewPoolCommand
{
    /**
     * Registers the command as "take". Its argument takes the same role=guid form as create and
     * remove.
     */
    public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandReviewPoolTake.class, "take",   "Take (assign to self) a Review Pool assignment in a Review",
            "Example:\n" +
            "\tccollab admin review pool take Reviewer=poolGroupGuid");

    @Override
    protected void execute(Review review, String reviewPoolGroupGuid, String roleSystemName, IProgressMonitor monitor) throws CollabClientException
    {
        getSoapClient().takeReviewPoolAssignment(review.getId(), reviewPoolGroupGuid, roleSystemName);
        monitor.subTask("Took Review Pool selection for " + getReviewPoolDescription(reviewPoolGroupGuid, roleSystemName));
    }

    @Override
    protected void executeJson(ReviewService reviewSvc, Integer reviewId, Assignment assignment)
    {
        AssignReviewPoolRequest request = JsonRpcUtils.create(AssignReviewPoolRequest.class);
        request.setReviewId(reviewId);
        // Unlike create and remove, this request carries one assignment directly rather than a
        // list. The call is only queued until the base class sends the batch.
        request.setAssignment(assignment);
        reviewSvc.assignReviewPool(request);
    }

    @Override
    protected String getSuccessMessage(Integer reviewId)
    {
        // For guid g1, role Reviewer and review 7 this gives "Took Review Pool with GUID 'g1' as
        // Role 'Reviewer' from Review #7".
        return "Took Review Pool with GUID '" + getReviewPoolParticipant().getReviewPoolGuid() + "' as Role '" + getReviewPoolParticipant().getRoleSystemName() + "' from Review #" + reviewId;
    }
}
