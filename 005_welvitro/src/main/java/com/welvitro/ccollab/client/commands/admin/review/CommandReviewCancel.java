/*
 * Cancels an existing review. It first checks that the current user may cancel it, and if not, the
 * review's own explanation becomes the error message. Otherwise the cancellation goes through
 * Workflow.cancelReview.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Workflow;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Cancel an in progress Review.
 */
public class CommandReviewCancel extends AbstractExistingReviewCommand {
    public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
        CommandReviewCancel.class,
        "cancel",
        "Cancel an in progress Review"
    );

    @Override
    protected void execute(Review review, IProgressMonitor monitor) throws CollabClientException {
        // The permission check comes first, so a refused cancel leaves the review as it was.
        if (!review.isAllowedToCancelReview(getCurrentUser())) {
            throw new CollabClientInvalidInputException(review.whyIsNotAllowedToCancelReview(getCurrentUser()));
        }
        Workflow.cancelReview(getCurrentUser(), review);
        monitor.subTask("Review canceled");
    }
}
