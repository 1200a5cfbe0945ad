/*
 * Reopens a completed review, either over SOAP by the review's ID or over JSON-RPC. The JSON-RPC
 * path builds a request that carries only the review ID, adds it to a batch and sends the batch.
 * Both paths report the same success text to the monitor after the call returns.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.jsonrpc.ReviewService;
import com.welvitro.jsonrpc.impl.BatchRequest;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.jsonrpc.review.HasReviewId;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandReviewReopen extends AbstractExistingReviewCommand {
    private final static String SUCCESS_MESSAGE = "Review reopened";

    public final static ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandReviewReopen.class, "reopen",
            "Reopen a completed Review");

    @Override
    protected void execute(Review review, IProgressMonitor monitor) throws CollabClientException {
        // Only the review's ID is sent; nothing else from the loaded review is used here.
        getSoapClient().reopenReview(review.getId());
        monitor.subTask(SUCCESS_MESSAGE);
    }

	@Override
	protected int executeJson(Integer reviewId, IProgressMonitor monitor)
			throws CollabClientException {
		// Reopening needs no field beyond the ID, so the generic HasReviewId request type carries
		// it.
		HasReviewId request = JsonRpcUtils.create(HasReviewId.class);
		request.setReviewId(reviewId);
		BatchRequest batch = createBatchRequest();
		ReviewService svc = JsonRpcUtils.create(ReviewService.class, batch);
		svc.reopen(request);
		sendBatch(batch);
		monitor.subTask(SUCCESS_MESSAGE);
		return reviewId;
	}
}
