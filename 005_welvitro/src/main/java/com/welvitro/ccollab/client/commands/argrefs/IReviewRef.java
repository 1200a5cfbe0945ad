package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.ICollabClientInterface;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IReviewRef {

	/**
	 * Takes a default title, a create flag and a suggestor that offers candidate reviews for the
	 * user.
	 */
	boolean resolve(ICollabClientInterface collabInterface , String defaultTitle, boolean create, IReviewSuggestor detector) throws CollabClientException;

	Review getReview(User user, IProgressMonitor monitor) throws CollabClientException;

	/**
	 * @return the reference as given: the review spec, or the ID of a known review
	 */
	String asString();
}
