package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.ccollab.client.CollabClientAskIOException;
import com.welvitro.ccollab.client.CollabClientIncompatibleVersionException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.CollabClientLoginCredentialsInvalidException;
import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.client.ICollabClientInterface;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.util.NumberUtils;
import org.apache.commons.lang3.ObjectUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Abstraction of a review ID of some sort to specify which review to work with - allows "new", "ask", and "last" to be
 * specified in addition to a review ID
 */
public class ReviewRefBySpec implements IReviewRef {
	private static final Log log = LogFactory.getLog(ReviewRefBySpec.class);

	public static final String REVIEWSPEC_NEW = "new";
	public static final String REVIEWSPEC_ASK = "ask";
	public static final String REVIEWSPEC_LAST = "last";

	public static final String NEW_REVIEW_DESCRIPTION = "Must be either an integer review-id, '" + REVIEWSPEC_NEW +
			"', '" + REVIEWSPEC_ASK + "', or '" + REVIEWSPEC_LAST + "'";
	public static final String EXISTING_REVIEW_DESCRIPTION = "Must be either an integer review-id, '" + REVIEWSPEC_ASK +
			"', or '" + REVIEWSPEC_LAST + "'";

	/**
	 * Starts unresolved; getReview throws until resolve has run.
	 */
	public ReviewRefBySpec(String reviewSpec) {
		super();
		this.reviewSpec = reviewSpec;
		resolvedReviewSpec = false;
	}

	/**
	 * Resolves the spec of the review that this reference refers to, by asking the user if the spec is "ask", getting the
	 * review ID listed in ConfigUtils.getLastReview() when the spec is "last", etc.
	 *
	 * @param clientInterface
	 * 		the client interface with which to ask the user
	 * @param scmChangelistId
	 * 		the changelist ID, for determining which reviews the user can suggest
	 * @param allowNew
	 * 		whether or not creating a new review is allowed
	 * @param suggestor
	 * 		supplies the reviews listed when asking the user
	 * @return true, if and only if a new review is requested (as opposed to an existing review)
	 * @throws CollabClientException if the suggestions cannot be had, or the answer is no valid review
	 */
	public boolean resolve(ICollabClientInterface clientInterface, String scmChangelistId,
	                       boolean allowNew, IReviewSuggestor suggestor)
			throws CollabClientException {
		// A second call asks nothing, because reviewSpec already holds the resolved value: 'new'
		// or a numeric ID.
		if (resolvedReviewSpec) {
			// already resolved - is new review or not based on this
			return REVIEWSPEC_NEW.equalsIgnoreCase(reviewSpec);
		}
		// handle "ask" - ask user if they'd like to create a new review or enter an existing review ID
		if (REVIEWSPEC_ASK.equalsIgnoreCase(reviewSpec)) {
			log.debug("asking user for review");
			StringBuilder askMsg = new StringBuilder("Specify an existing review ID");
			// 'new' is only offered, and made the default answer, when creating a review is
			// allowed.
			if (allowNew) askMsg.append(" or \"").append(REVIEWSPEC_NEW).append("\" to create a new review");
			askMsg.append(SystemUtils.LINE_SEPARATOR);
			String defaultReview = (allowNew ? REVIEWSPEC_NEW : null);

			log.info("Loading list of reviews...");
			// The suggestor must return a list, not null; an empty list just skips the listing.
			SuggestedReviews suggested = suggestor.getSuggestedReviews(scmChangelistId);
			List<String> reviews = suggested.getSuggestedReviews();
			if (reviews.size() > 0) {
				askMsg.append(suggestor.getSuggestionDescription())
						.append(":")
						.append(SystemUtils.LINE_SEPARATOR);
				// Reviews already holding this changelist are marked '**' by the suggestor, which
				// also picks the one that becomes the default answer in place of 'new'.
				for (String review : reviews) {
					askMsg.append(review)
							.append(SystemUtils.LINE_SEPARATOR);
				}
				if (suggested.getDefaultReview() != null) {
					defaultReview = suggested.getDefaultReview();
				}
			}

			// The answer replaces the spec, so a typed 'last' or 'new' is handled by the steps
			// below; typing 'ask' again fails as an invalid review ID.
			reviewSpec = clientInterface.askUser(askMsg.toString(), defaultReview);
			if (reviewSpec == null) {
				throw new CollabClientInvalidInputException("review id must be specified");
			}
			log.debug("user input review: " + reviewSpec);
		}

		// Runs after the ask step so a typed 'last' is resolved too; -1 means no review has been
		// recorded.
		if (REVIEWSPEC_LAST.equalsIgnoreCase(reviewSpec)) {
			int reviewId = ConfigUtils.getLastReview();
			if (reviewId == -1) throw new CollabClientInvalidInputException("No '" + REVIEWSPEC_LAST + "' review has been recorded");
			// Stored as a numeric string so the ID checks below and getReview see a plain ID.
			reviewSpec = Integer.toString(reviewId);
			log.debug("using last review: " + reviewSpec);
		}

		if (REVIEWSPEC_NEW.equalsIgnoreCase(reviewSpec)) {
			// checking out a new review - should only do this in some cases
			if (!allowNew) {
				throw new CollabClientInvalidInputException("Not allowed to create a new review - please specify an existing review ID");
			}
			// just creating a new review - not looking up anything at this point
		}
		else {
			// parse the review ID
			int reviewId = NumberUtils.parseInteger(reviewSpec, -1);
			// Zero, negative values and the -1 fallback are all rejected; whether the review
			// exists is only checked in getReview.
			if (reviewId <= 0) {
				throw new CollabClientInvalidInputException("Invalid review ID");
			}
		}

		// Set only when every check passed; a failed call leaves it false, though reviewSpec may
		// already hold the replaced answer.
		resolvedReviewSpec = true;

		return REVIEWSPEC_NEW.equalsIgnoreCase(reviewSpec);
	}

	/**
	 * Gets the Review object that this reference specifies.
	 *
	 * @param creator
	 * 		the creator of any newly-created reviews that are returned
	 * @param monitor
	 * 		to report progress while doing the work (getting/creating the review)
	 * @return the Review
	 * @throws CollabClientException
	 */
	public Review getReview(User creator, IProgressMonitor monitor) throws CollabClientException {
		// resolve must run first because 'ask' and 'last' are only replaced there.
		if (!resolvedReviewSpec) {
			throw new IllegalStateException("ReviewRefBySpec must be resolved before getting the review");
		}
		if (REVIEWSPEC_NEW.equalsIgnoreCase(reviewSpec)) {
			// need to create the new review
			Review review = createNewReview(creator, monitor);
			// Records the new review so a later 'last' spec refers to it.
			ConfigUtils.saveLastReview(review.getId());
			return review;
		}
		else {
			// retrieving an existing review
			monitor.subTask("Loading review ID " + reviewSpec);
			// All 75 units are reported at once, after the load succeeds.
			monitor.beginTask("Loading review ID " + reviewSpec, 75);
			// Parsed again because reviewSpec stays a string; resolve has already rejected
			// non-positive IDs.
			int reviewId = NumberUtils.parseInteger(reviewSpec, -1);
			if (reviewId <= 0) {
				throw new CollabClientInvalidInputException("Invalid review ID");
			}
			log.debug("loading review: " + reviewId);
			Engine engine = creator.getEngine();
			Review review = engine.loadEngineObjectById(Review.class, reviewId);
			// A positive ID that matches no review is only caught here, not in resolve.
			if (review == null) {
				throw new CollabClientInvalidInputException("Review does not exist: ID " + reviewId);
			}
			monitor.worked(75);
			log.debug("Review loaded: " + review.getDisplayText(true));
			// Loading an existing review also updates the recorded 'last' review.
			ConfigUtils.saveLastReview(review.getId());
			log.debug("Review check out OK; returning: " + review.getDisplayText(true));
			monitor.done(); // 100% done now
			return review;
		}
	}

	/**
	 * Creates a new review for the creator.  No default reviewers, etc. - just a plain review.
	 *
	 * @param creator
	 * 		the creator of the review
	 * @param monitor
	 * 		to report progress while doing the work (creating the review)
	 * @return the Review
	 * @throws CollabClientServerConnectivityException
	 * @throws CollabClientInvalidInputException
	 * @throws CollabClientAskIOException
	 * @throws OperationCanceledException
	 * @throws CollabClientLoginCredentialsInvalidException
	 * @throws CollabClientIncompatibleVersionException
	 */
	private static Review createNewReview(User creator, IProgressMonitor monitor)
			throws CollabClientServerConnectivityException, CollabClientInvalidInputException,
			CollabClientAskIOException, OperationCanceledException, CollabClientLoginCredentialsInvalidException,
			CollabClientIncompatibleVersionException {
		// All 50 units are reported in one step after the review is created.
		monitor.subTask("Creating new review");
		monitor.beginTask("Creating new review", 50);
		Engine engine = creator.getEngine();
		Review review = engine.reviewCreate(creator, null);
		monitor.worked(50);
		monitor.subTask("New review created: " + review.getDisplayText(true));
		monitor.done(); // 100% done now
		return review;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares the current spec text case-sensitively and ignores the resolved flag, so
		// resolved 'ask' and 'last' refs compare by their ID.
		return (obj instanceof ReviewRefBySpec)
				&& ObjectUtils.equals(reviewSpec, ((ReviewRefBySpec)obj).reviewSpec);
	}

	@Override
	public int hashCode() {
		// A null spec gets a hash instead of throwing.
		return StringUtils.defaultString(reviewSpec).hashCode();
	}

	/**
	 * @return the spec, which resolve replaces with the answer to "ask" or the ID for "last"
	 */
	public String getReviewSpec() {
		return reviewSpec;
	}

	public boolean getResolvedReviewSpec() {
		return resolvedReviewSpec;
	}

	@Override
	public String asString() {
		return reviewSpec;
	}

	private String reviewSpec;
	private boolean resolvedReviewSpec;
}
