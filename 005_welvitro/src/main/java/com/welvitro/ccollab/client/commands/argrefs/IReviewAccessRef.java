package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;

/**
 * Implementations may fail while resolving and report that as a CollabClientException.
 */
public interface IReviewAccessRef {

	/**
	 * Returns the review access the reference represents.
	 * @return The review access this reference represents.
	 * @throws CollabClientException If there were any problems during resolution of the reference.
	 */
	ReviewAccess getReviewAccess() throws CollabClientException;
}
