/*
 * Rejects an existing review, with an optional reason, through one of three paths. The data-model
 * path checks that the current user may reject and then calls the workflow directly. The SOAP path
 * sends the review ID, and the JSON-RPC path queues a reject request in a batch and sends it. Each
 * path reports the same success text to the progress monitor only after its rejection call returns
 * without throwing.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.jsonrpc.ReviewService;
import com.welvitro.jsonrpc.impl.BatchRequest;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.jsonrpc.review.RejectReviewRequest;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandReviewReject extends AbstractExistingReviewCommand {
    private final static String SUCCESS_MESSAGE = "Review rejected";

    public final static ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandReviewReject.class, "reject",
            "Reject an in-progress Review");
    /**
     * Optional reason set through setReason before execution; if it was never set, null is what
     * each path hands to the workflow, SOAP call or JSON request.
     */
    private String reason;

    @ValidateBean.Optional
    @ValidateBean.Description("Reason for rejecting. Required if Reject Review Reasons are defined by an administrator.")
    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    @SuppressWarnings("deprecation")
	@Override
    @Deprecated
    protected void execute(Review review, IProgressMonitor monitor) throws CollabClientException {
        // The permission check runs before any change is attempted, so a user who may not reject
        // gets the review's own explanation as an invalid-input error.
        if (!review.isAllowedToRejectReview(getCurrentUser()))
            throw new CollabClientInvalidInputException(review.whyIsNotAllowedToRejectReview(getCurrentUser()));

        try {
            Workflow.rejectReview(getCurrentUser(), review, reason);
        } catch (Exception e) {
            throw new CollabClientException(e);
        }
        monitor.subTask(SUCCESS_MESSAGE);
    }
    
    protected void execute(int reviewID, IProgressMonitor monitor) throws CollabClientException {
        try {
			getSoapClient().rejectReview(reviewID, reason);
		} catch (Exception e) {
            throw new CollabClientException(e);
		}
        monitor.subTask(SUCCESS_MESSAGE);
    }

	@Override
	protected int executeJson(Integer reviewId, IProgressMonitor monitor)
			throws CollabClientException {
		RejectReviewRequest request = JsonRpcUtils.create(RejectReviewRequest.class);
		request.setReviewId(reviewId);
		request.setReason(reason);
		// The service proxy is created against this batch, and the batch is sent afterwards, so
		// sendBatch has to follow the reject call; the review ID is returned unchanged.
		BatchRequest batch = createBatchRequest();
		ReviewService svc = JsonRpcUtils.create(ReviewService.class, batch);
		svc.reject(request);
		sendBatch(batch);
		
		monitor.subTask(SUCCESS_MESSAGE);
		return reviewId;
	}
}
