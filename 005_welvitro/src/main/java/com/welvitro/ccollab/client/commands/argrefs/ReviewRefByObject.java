/*
 * Wraps an already loaded review so it can stand wherever a review reference is expected. resolve
 * does no work and reports that this is not a new review, getReview ignores its arguments and
 * returns the wrapped review, and asString gives the review's id.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.ICollabClientInterface;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;

import org.eclipse.core.runtime.IProgressMonitor;

public class ReviewRefByObject implements IReviewRef {

	public ReviewRefByObject(Review review) {
		this.review = review;
	}

	@Override
	public boolean resolve(ICollabClientInterface clientInterface, String scmChangelistId,
	                       boolean allowNew, IReviewSuggestor reviewSuggestor)
			throws CollabClientException {
		return false;
	}

	@Override
	public Review getReview(User creator, IProgressMonitor monitor) throws CollabClientException {
		return review;
	}

	@Override
	public String asString() {
		return review.getId().toString();
	}

	private final Review review;
}
