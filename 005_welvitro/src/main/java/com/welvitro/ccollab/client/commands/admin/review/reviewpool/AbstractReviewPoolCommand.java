/*
 * Runs commands that act on one review-pool assignment of an existing review, named by a role
 * system name and a pool group guid. There are two paths. The execute path reads the guid and role
 * from the stored participant reference and passes them to a subclass along with a sub-monitor.
 * The executeJson path builds an Assignment, lets the subclass queue one ReviewService call on a
 * batch, sends the batch and then reports the subclass's success message. The participant must be
 * set through setReviewPoolParticipant before either path runs.
 */
package com.welvitro.ccollab.client.commands.admin.review.reviewpool;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.admin.review.AbstractExistingReviewCommand;
import com.welvitro.ccollab.client.commands.argrefs.IReviewPoolParticipantRef;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.jsonrpc.ReviewService;
import com.welvitro.jsonrpc.impl.BatchRequest;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.jsonrpc.review.Assignment;
import com.welvitro.jsonrpc.review.Role;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public abstract class AbstractReviewPoolCommand extends AbstractExistingReviewCommand
{
    /**
     * Filled from the command argument and read by both execution paths, and by subclasses through
     * the getter.
     */
    private IReviewPoolParticipantRef reviewPoolParticipantRef;

    @Command.Argument
    @ValidateBean.Ordering(2)
    @ValidateBean.Description("Review Pool assignment (system-role-name=group-guid)")
    public void setReviewPoolParticipant(IReviewPoolParticipantRef reviewPoolParticipantRef)
    {
        this.reviewPoolParticipantRef = reviewPoolParticipantRef;
    }

    public IReviewPoolParticipantRef getReviewPoolParticipant()
    {
        return reviewPoolParticipantRef;
    }

    @Override
    protected final void execute(Review review, IProgressMonitor monitor) throws CollabClientException
    {
        monitor.beginTask("Administering Review Pool", 100);

        String reviewPoolGroupGuid = reviewPoolParticipantRef.getReviewPoolGuid();
        String roleSystemName = reviewPoolParticipantRef.getRoleSystemName();

        // The sub-monitor gets all 100 units, so the subclass's progress fills the whole task
        // before done is called.
        execute(review, reviewPoolGroupGuid, roleSystemName, new SubProgressMonitor(monitor, 100));

        monitor.done();
    }

    protected static String getReviewPoolDescription(String reviewPoolGroupGuid, String roleSystemName)
    {
        return "Group guid '" + reviewPoolGroupGuid + "' and Role system name " + roleSystemName;
    }

    protected abstract void execute(Review review, String reviewPoolGroupGuid, String roleSystemName,
            IProgressMonitor monitor) throws CollabClientException;

    @Override
    protected int executeJson(Integer reviewId, IProgressMonitor monitor) throws CollabClientException
    {
        BatchRequest batch = createBatchRequest();
        // The proxy is bound to the batch, so calls the subclass makes on it are only queued and
        // reach the server at sendBatch.
        ReviewService reviewSvc = JsonRpcUtils.create(ReviewService.class, batch);

        Assignment assignment = JsonRpcUtils.create(Assignment.class);
        assignment.setPoolGuid(getReviewPoolParticipant().getReviewPoolGuid());
        // The Role is resolved from the system name given in the argument, such as Reviewer.
        assignment.setRole(Role.fromSystemName(getReviewPoolParticipant().getRoleSystemName()));

        executeJson(reviewSvc, reviewId, assignment);
        sendBatch(batch);
        // Reached only if sendBatch returns without throwing, so the message follows a completed
        // batch.
        monitor.subTask(getSuccessMessage(reviewId));

        // The same review id that came in is returned unchanged.
        return reviewId;
    }

    protected abstract void executeJson(ReviewService reviewSvc, Integer reviewId, Assignment assignment);

    protected abstract String getSuccessMessage(Integer reviewId);

}
