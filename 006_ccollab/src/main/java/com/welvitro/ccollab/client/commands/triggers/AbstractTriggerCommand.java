/*
 * Base for trigger commands that check whether an SCM change has a matching review. findReviewId
 * extracts a review ID from commit text with a configured regex. findReviews looks up the reviews
 * tied to a changelist, keeping those the logged-in user can read and that are not in a failed
 * phase. assertAccessible rejects a single review the user cannot read. Commands require login and
 * force non-interactive, quiet operation, so a trigger runs unattended.
 */
package com.welvitro.ccollab.client.commands.triggers;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICliCommand;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.impl.perforce.PerforceSystem;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.NumberUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractTriggerCommand extends com.welvitro.ccollab.client.commands.Command implements ICliCommand {
	/**
	 * findReviews applies this ordering by last-activity date as its final step.
	 */
	private static final Comparator<Review> LAST_ACTIVITY = new Comparator<Review>() {
		@Override
		public int compare(Review r1, Review r2) {
			return CompareUtils.compareDates(r1.getLastActivity(), r2.getLastActivity());
		}
	};

	/**
	 * Looks for a review ID within the commit message, based on a provided Java-style regular expression
	 *
	 * @param regex         Java-style regular expression to look for in the commit message, which must surround an integer which is the review ID
	 * @param message       The message to search
	 * @param failIfMissing Causes the method to throw a {@link TriggerException} if no review ID can be found
	 * @return the review ID if found.  -1 if it was not found and failIfMissing is false.
	 */
	protected static int findReviewId(String regex, String message, boolean failIfMissing)
		throws TriggerException {
		if (regex == null) {
			throw new TriggerException("Configuration Error: Missing Java-style regular expression");
		}
		Pattern patternReviewId;
		try {
			patternReviewId = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		} catch (PatternSyntaxException e) {
			throw new TriggerException(
				"Configuration Error: Invalid Java-style regular expression:\ngiven `" + regex + "`:\n" + e.getMessage());
		}
		// Only the first match is used. Example: regex "review\s+(\d+)" on "Fix crash. Review 42"
		// matches case-insensitively, group 1 is "42", and 42 is returned.
		Matcher matcherReviewId = patternReviewId.matcher(message);
		if (!matcherReviewId.find()) {
			if (failIfMissing) {
				throw new TriggerException("Your changelist message doesn't include the " + Product.current.getProductName() + " review ID.\n" +
						"You must include text that matches this Java-style regular expression:\n" + regex);
			} else {
				return -1;
			}
		}
		// The count is checked only once a match exists, so a message that does not match leaves
		// earlier with -1 or the missing-ID error, whatever the group count.
		if (matcherReviewId.groupCount() != 1) {
			throw new TriggerException(
				"Configuration Error: The review ID regex needs exactly one regex-group\n" +
					"which identifies the part of the expression that is the review ID itself.\n" +
					"Example: review\\s+(\\d+)");
		}
		int reviewId = NumberUtils.parseInteger(matcherReviewId.group(1), -1);
		// IDs must be at least 1, so a group of "0" is rejected here, and so is any text the
		// parser turns into its -1 fallback.
		if (reviewId < 1) {
			throw new TriggerException("Invalid review ID: " + matcherReviewId.group(1) + ".\n"
					                           + "Your system administrator can help by making the regular expression allow only numbers for the review ID field.");
		}
		return reviewId;
	}

	protected void assertAccessible(Review review)
		throws TriggerException {
		if (!review.canAccessContent(getCurrentUser())) {
			String productName = Product.current.getProductName();
			throw new TriggerException(
					"The " + productName + " user which is running this version control " +
					"trigger is not allowed to access Review #" + review.getId() + ".  Contact your version " +
					"control server administrator and ask them to configure the trigger with a " + productName +
					" user that has more permissions (typically a " + productName + " administrator user account).");
		}
	}

	/**
	 * The search is narrowed to the changelist's SCM configuration, except for Perforce when at
	 * most one Perforce configuration exists; then the config is passed as null. The engine's list
	 * is pruned in place through iterators, so it must be modifiable. An empty result means no
	 * readable, non-failed review is tied to this changelist ID.
	 */
	protected List<Review> findReviews(IScmChangelist changelist) {
		ScmConfig scmConfig = getEngine().scmByAtomicChange(changelist).getScmConfig();
		if (PerforceSystem.INSTANCE == changelist.getClientConfiguration().getScmSystem() &&
				getEngine().scmConfigsGetQuantity(PerforceSystem.INSTANCE, null) <= 1) {
			scmConfig = null;
		}
		List<Review> reviews = getEngine().reviewsFind(100, null, changelist.getId(), scmConfig);

		Iterator<Review> itr = reviews.iterator();
		User currentUser = getCurrentUser();
		while (itr.hasNext()) {
			if (!itr.next().canAccessContent(currentUser)) {
				itr.remove();
			}
		}

		// In the second pass, reviews whose phase reports isFail() are dropped too.
		itr = reviews.iterator();
		while (itr.hasNext()) {
			Phase phase = itr.next().getPhase();
			if (phase.isFail()) {
				itr.remove();
			}
		}

		Collections.sort(reviews, LAST_ACTIVITY);
		return reviews;
	}

	@Override
	public boolean needsLogin() {
		return true;
	}

	@Override
	public boolean overrideNonInteractive() {
		return true;
	}

	@Override
	public boolean overrideQuiet() {
		return true;
	}

	/**
	 * Prints a notice to standard error and returns normally, so a run with the JSON API does no
	 * trigger work.
	 */
	protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
		System.err.println("Trigger commands do not presently support execution with --use-json-api.  Please try again without that option.");
	}
}
