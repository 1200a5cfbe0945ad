/*
 * Copies participants from one review into another. The 'from' review reference is resolved first,
 * and the superclass then handles the target review, which may be a new one. The per-review step
 * loads the source review's assignments, reports each user and role, and applies them to the
 * target in a single setAssignments call. Progress is split as 20 sub-monitor units for loading,
 * 20 more worked, and 60 for applying.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.argrefs.IReviewRef;
import com.welvitro.ccollab.client.commands.argrefs.ReviewSuggestorFactory;
import com.welvitro.ccollab.datamodel.Review;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Command to copy Participants from one review to another
 */
public class CommandCopyParticipants extends AbstractCreateReviewCommand {
    public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
        CommandCopyParticipants.class,
        "copy-participants",
        "Copy Participants from one Review to another",
        "The Participants specified in 'from-review' are added to 'to-review' in the same Roles.  " +
            "Existing Participants in the 'to' Review are not removed.\n" +
            "\n" +
            "For example, to create a new Review and initialize it with Participants used in the last Review, run 'ccollab admin review copy-participants last new'"
    );

    /**
     * Bound to the first positional argument and resolved in execute(monitor) before the target
     * review is handled.
     */
    protected IReviewRef fromReviewRef;

    @Command.Argument
    @ValidateBean.Ordering(1)
    @ValidateBean.Description("Review to copy Participants from.  Must be either an integer review-id, 'ask', or 'last'")
    public void setFromReview(IReviewRef fromReview) {
        this.fromReviewRef = fromReview;
    }
    public IReviewRef getFromReview() { return fromReviewRef; }

    /**
     * Overrides the inherited setter only to give it the "to-review" token and second position; it
     * stores into the inherited reviewRef.
     */
    @Override
    @ValidateBean.Token("to-review")
    @Command.Argument
    @ValidateBean.Ordering(2)
    @ValidateBean.Description("Review to copy Participants to.  Must be either an integer review-id, 'new', 'ask', or 'last'")
    public void setReview(IReviewRef review) {
        this.reviewRef = review;
    }

    @Override
    protected void execute(IProgressMonitor monitor) throws CollabClientException {
        monitor.subTask("Loading 'from' Review");
        // The 'from' reference is resolved with the upload review suggestor before the
        // superclass's execution starts.
        fromReviewRef.resolve(getClient(), null, false, ReviewSuggestorFactory.createUploadReviewSuggestor(this));
        super.execute(monitor);
    }

    @Override
    protected void execute(Review review, IProgressMonitor monitor) throws CollabClientException {
        monitor.beginTask("copying participants", 100);
        // The sub-monitor accounts for 20 units, and worked(20) plus the later worked(60) bring
        // the total to the 100 declared.
        Review fromReview = fromReviewRef.getReview(getCurrentUser(), new SubProgressMonitor(monitor, 20));
        List<Review.AssignmentInfo> assignmentInfos = fromReview.getAssignmentInfos();
        monitor.worked(20);

        monitor.subTask("Loaded " + assignmentInfos.size() + " Participants from " + fromReview.getDisplayText(false));
        // This loop only reports progress; the target review is changed once, by setAssignments
        // after the loop.
        for (Review.AssignmentInfo assignmentInfo : assignmentInfos) {
            monitor.subTask("Setting Participant '" + assignmentInfo.user.getDisplayName() + "' as '" +
                assignmentInfo.role.getDisplayName() + "' in " + review.getDisplayText(false));
        }

        // Set it
        review.setAssignments(getCurrentUser(), assignmentInfos);
        monitor.worked(60);
        monitor.done();
    }
}
