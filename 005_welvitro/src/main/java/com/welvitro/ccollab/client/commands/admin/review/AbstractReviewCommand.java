package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.argrefs.IReviewRef;
import com.welvitro.ccollab.client.commands.argrefs.IReviewSuggestor;
import com.welvitro.ccollab.client.commands.argrefs.ReviewSuggestorFactory;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Resolves the review argument, runs the subclass action on it, then saves. A review created by
 * this run is deleted again if the action fails.
 */
public abstract class AbstractReviewCommand extends Command
{
	private boolean allowNew;
	protected IReviewRef reviewRef;
	private User		creator;
	private String		suggestedReviewTitle;
	private String		suggestedReviewOverview;

	/**
	 * @param allowNew whether the review reference may resolve to a new review
	 */
	protected AbstractReviewCommand(boolean allowNew) {
		this.allowNew = allowNew;
	}

	public abstract void setReview(IReviewRef review);

	public IReviewRef getReview() { return reviewRef; }

	public IReviewRef getReviewRef() { return reviewRef; }

	public void setReviewRef(IReviewRef review) { setReview(review); }
	
	protected void setCreator(User creator)
	{
		this.creator = creator;
	}

	protected void setSuggestedReviewTitle(String reviewTitle)
	{
		this.suggestedReviewTitle = reviewTitle;
	}

	protected void setSuggestedReviewOverview(String overview)
	{
		this.suggestedReviewOverview = overview;
	}

	@Override
	protected void execute(IProgressMonitor monitor) throws CollabClientException
	{
		monitor.beginTask("Creating Review and executing command", 100);

		// True only when resolution produced a new review. It decides the delete-on-failure,
		// title, overview and open steps below.
		boolean newReview = reviewRef.resolve(getClient(), null, allowNew, getReviewSuggestor());
		// A creator set by the subclass replaces the current user here. This step takes 10 of the
		// 100 progress units and the action gets the other 90.
		Review review =	reviewRef.getReview((creator == null ? getCurrentUser() : creator), new SubProgressMonitor(monitor, 10));
		boolean errorHappened = false;
		// The inner execute can only throw CollabClientException or unchecked throwables, so these
		// three catches cover every failure. Each one sets the flag and rethrows unchanged.
		try {
			checkAbort(monitor);
			execute(review, new SubProgressMonitor(monitor, 90));
		} catch (CollabClientException e) {
			errorHappened = true;
			throw e;
		} catch (RuntimeException e) {
			errorHappened = true;
			throw e;
		} catch (Error e) {
			errorHappened = true;
			throw e;
		} finally {
			if (errorHappened) {
				// if a new review was being created we need to cancel the edit
				if (newReview) {
					review.delete();
					monitor.subTask(review.getDisplayText(false) + " deleted");
				}
			}
		}
		assert !errorHappened;
		
		// Before saving the review if a new review was created with a user specified title
		// You must set the title there.
		if(newReview) {
			// A blank or whitespace-only suggestion leaves the new review's title or overview as
			// it was.
			if(StringUtils.isNotBlank(suggestedReviewTitle)) {
				review.setTitle(suggestedReviewTitle);
				monitor.subTask("Set review title to " + review.getDisplayText(true));
			}
		
			if(StringUtils.isNotBlank(suggestedReviewOverview)) {
				review.setOverview(suggestedReviewOverview);
			}
		}

		review.save(true);
		
		// Only a review created by this run is opened in the client after saving.
		if (newReview) {
			getClient().openReview(review.getEngine(), review.getId());
		}
		monitor.done();
	}

	protected IReviewSuggestor getReviewSuggestor() { return ReviewSuggestorFactory.createUploadReviewSuggestor(this); }

	public void validateReviewForUploadTo(Review review, String scmChangelistId,
			IProgressMonitor monitor) throws CollabClientInvalidInputException {
		monitor.beginTask("Checking that you are allowed to upload files to this review", 100);
		monitor.subTask("Checking that you are allowed to upload files to this review");
		// A non-empty message means the upload is refused, and its text becomes the error.
		String errMsg = review.getNoChangelistAttachMessage(getCurrentUser(), scmChangelistId);
		if (StringUtils.isNotEmpty(errMsg)) {
			throw new CollabClientInvalidInputException(errMsg);
		}
		monitor.done();
	}

	protected void execute(Review review, IProgressMonitor monitor) throws CollabClientException {
		throw new CollabClientException("This command is not available via the legacy API.");
	}

	/**
	 * Resolves the review argument to an ID and runs the subclass action on it through the JSON
	 * API. The ID the action returns becomes the last review.
	 */
	@Override
	protected void executeJson(IProgressMonitor monitor) throws CollabClientException
	{
		boolean newReview = reviewRef.resolve(getClient(), null, allowNew, getReviewSuggestor());
		Integer reviewId = newReview ? null : Integer.valueOf(reviewRef.asString());
		ConfigUtils.saveLastReview(executeJson(reviewId, monitor));
	}

	/**
	 * @param reviewId the review, or null when a new review is asked for
	 * @return the ID of the review the action worked on
	 */
	protected int executeJson(Integer reviewId, IProgressMonitor monitor) throws CollabClientException {
		throw new CollabClientException("This command is not available via the JSON API.");
	}
}
