/*
 * Answers calls from version-control triggers: it finds reviews tied to a changelist or SVN
 * transaction, creates or reuses a review for a commit, returns file contents of the newest
 * matching changelist for a content check, and rewrites a changelist description with a line built
 * from a review. Responses come from JsonRpcUtils, and problems such as denied access or
 * unreadable content are reported by clearing success and setting an error message rather than by
 * throwing. findReviews and updateChangelist share findReviewsByChangelist, which turns the
 * request's SCM name and connection parameters into a changelist proxy, asks the engine for
 * matching reviews, and drops those the triggering user cannot access or that are in a failed
 * phase.
 */
package com.welvitro.ccollab.jsonrpc.impl;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.DataModelStringReplacements;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.jsonrpc.TriggerService;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.jsonrpc.triggers.ReviewResponse;
import com.welvitro.jsonrpc.triggers.SVNTriggerReviewsByIdRequest;
import com.welvitro.jsonrpc.triggers.TriggerCommand;
import com.welvitro.jsonrpc.triggers.TriggerCreateReviewRequest;
import com.welvitro.jsonrpc.triggers.TriggerCreateReviewResponse;
import com.welvitro.jsonrpc.triggers.TriggerFindReviewsByIdRequest;
import com.welvitro.jsonrpc.triggers.TriggerReviewsByIdResponse;
import com.welvitro.jsonrpc.triggers.TriggerUpdateChangesResponse;
import com.welvitro.jsonrpc.triggers.VersionResponse;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.accurev.AccuRevSystem;
import com.welvitro.scm.impl.clearcase.ClearCaseSystem;
import com.welvitro.scm.impl.concurrentvs.CvsSystem;
import com.welvitro.scm.impl.git.GitSystem;
import com.welvitro.scm.impl.mercurial.MercurialSystem;
import com.welvitro.scm.impl.mks.MksSystem;
import com.welvitro.scm.impl.newp4.P4System;
import com.welvitro.scm.impl.perforce.PerforceSystem;
import com.welvitro.scm.impl.rtc.RtcSystem;
import com.welvitro.scm.impl.subversion.SubversionSystem;
import com.welvitro.scm.impl.synergy.SynergySystem;
import com.welvitro.scm.impl.tfs.TfsSystem;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

public class TriggerServiceImpl extends ServiceImpl implements TriggerService
{
	/**
	 * Yields at most one review, the one whose id equals the transaction id, and only when the
	 * triggering user can access it and every committed path matches a file in its most recent
	 * versions; an unknown id still succeeds with an empty review list.
	 */
	@Override
	public TriggerReviewsByIdResponse findSVNReviewsById(SVNTriggerReviewsByIdRequest request)
	{
		TriggerReviewsByIdResponse response = JsonRpcUtils.create(TriggerReviewsByIdResponse.class);
		response.setSuccess(true);

		// For SVN, getChangeListId() returns the SVN Transaction id, so we're looking
		// up the review by its agreed upon ID
		Review review = getEngine().loadEngineObjectById(Review.class, request.getChangeListId());

		Review[] reviews;

		if (review == null)
		{
			// No review exists with the specified id.
			reviews = new Review[0];
		}
		else
		{
			// Check here whether the triggering user can access the review.
			User triggeringUser = getEngine().userByGuid(request.getUserGuid());
			// A denied user ends the call here, before any path comparison, and the response gets
			// no review list.
			if (!review.canAccessContent(triggeringUser))
			{
				String productName = Product.current.getProductName();
				response.setSuccess(false);
				response.setErrorMessage("The " + productName + " user which is running this version control " +
						"trigger is not allowed to access Review #" + review.getId() + ".  " +
						"Contact your version control server administrator and ask them to configure the trigger with a " +
						productName + " user that has more permissions (typically a " + productName + " administrator user account)."
				);
				return response;
			}

			// Gathers every committed path with no matching version, one per line, so the error
			// names all missing files at once; committing a.c and b.c to a review holding only a.c
			// fails with b.c listed.
			StringBuilder versionList = new StringBuilder();
			List<Version> versions = review.getMostRecentVersions();
			for (String path : request.getPaths())
			{
				// Look up each committed path without normalization
				Version version = Version.findVersionByFilePathNormalized(versions, path, false);
				if (version == null)
				{
					versionList.append(path).append(SystemUtils.LINE_SEPARATOR);
				}
			}
			if (versionList.length() > 0)
			{
				response.setSuccess(false);
				response.setErrorMessage("The following files are being committed but are not present in " + review.getDisplayText(false) + ":\n" + versionList);
				return response;
			}

			reviews = new Review[]{review};
		}
		response.setReviewList(getReviewIdsList(Arrays.asList(reviews)));

		return response;
	}

	/**
	 * The review list holds every accessible, non-failed review for the changelist; file contents
	 * are added only for CONTENT_REVIEWED triggers.
	 */
	@Override
	public TriggerReviewsByIdResponse findReviews(TriggerFindReviewsByIdRequest request)
	{
		TriggerReviewsByIdResponse response = JsonRpcUtils.create(TriggerReviewsByIdResponse.class);

		response.setSuccess(true);

		List<Review> reviews = findReviewsByChangelist(request);

		response.setReviewList(getReviewIdsList(reviews));

		if(response.isSuccess() && request.getTrigger() == TriggerCommand.CONTENT_REVIEWED)
		{
			reviewContentCheck(request, response, reviews);
		}
		return response;

	}

	/**
	 * Chooses, across all given reviews, the changelist for the request's id with the latest date,
	 * then reports each of its versions with its content and the content of its previous version.
	 */
	public TriggerReviewsByIdResponse reviewContentCheck(TriggerFindReviewsByIdRequest request,
			TriggerReviewsByIdResponse response, List<Review> reviews)
	{
		Changelist latestChangelist = null;
		for(Review review : reviews)
		{
			Changelist myMostRecent = review.getMostRecentChangelist(request.getChangeListId());
			// The strict greater-than keeps the first review's changelist when dates tie, so list
			// order decides ties.
			if(myMostRecent != null &&
					(latestChangelist == null ||
					CompareUtils.compareObjects(myMostRecent.getDate(),
							latestChangelist.getDate()) > 0))
			{
				latestChangelist = myMostRecent;
			}
		}

		// When no review has that changelist the response is returned unchanged, without a version
		// list.
		if(latestChangelist == null)
		{
			return response;
		}
		List<VersionResponse> versionList = new LinkedList<VersionResponse>();
		List<Version> versions = latestChangelist.getVersions();
		for(Version version : versions)
		{
			VersionResponse versionResponse = JsonRpcUtils.create(VersionResponse.class);
			versionResponse.setFilePath(version.getFilePath());
			versionResponse.setDeleted(version.getChangeType() == ChangeType.DELETED);
			versionResponse.setScmVersion(version.getScmVersion());
			// A previous-version entry is always attached; it gets content only when
			// getPreviousVersion returns a version.
			VersionResponse previousVersionResponse = JsonRpcUtils.create(VersionResponse.class);
			Version previousVersion = version.getPreviousVersion();
			try
			{
				// ArrayUtils.toObject boxes the raw bytes into a Byte array for the response.
				versionResponse.setFileContent(ArrayUtils.toObject(version.getContent()));
				if(previousVersion != null)
				{
					previousVersionResponse.setFileContent(
							ArrayUtils.toObject(previousVersion.getContent()));
				}
			}
			catch (IOException e)
			{
				// One unreadable file aborts the whole check, and no version list is set even for
				// files already read.
				response.setSuccess(false);
				response.setErrorMessage("Could not get content of file '" + version.getFilePath() + "'");
				return response;
			}

			versionResponse.setPreviousVersion(previousVersionResponse);
			versionList.add(versionResponse);
		}
		response.setVersionList(versionList);

		return response;
	}

	/**
	 * Uses one review, the first after sorting the matches by last activity through
	 * CompareUtils.compareDates, to fill the description template.
	 */
	public TriggerUpdateChangesResponse updateChangelist(TriggerFindReviewsByIdRequest request)
	{
		TriggerUpdateChangesResponse response = JsonRpcUtils.create(TriggerUpdateChangesResponse.class);

		List<Review> reviews = findReviewsByChangelist(request);
		Collections.sort(reviews, new Comparator<Review>()
		{
			@Override
			public int compare(Review r1, Review r2)
			{
				return CompareUtils.compareDates(r1.getLastActivity(), r2.getLastActivity());
			}
		});

		Review review = SmartBearUtils.getFirstObject(reviews);
		// With no matching review the response is returned without a description.
		if(review == null)
		{
			return response;
		}

		DataModelStringReplacements replacer = new DataModelStringReplacements();
		replacer.setReview(review);

		// The template is filled with values from the chosen review before being placed after the
		// prefix in the description.
		String changeDescription =
				updateChangelistDescription(request.getChangeDescription(), request.getDescriptionPrefix(), replacer.replaceStrings(
						request.getDescriptionTemplate()));
		response.setDescription(changeDescription);

		return response;
	}

	/**
	 * Reuses the review named in the request when the author can access it, it is not in a failed
	 * phase and addOnMatch is set; otherwise it may refuse, or create a new review owned by the
	 * author or the system user.
	 */
	@Override
	public TriggerCreateReviewResponse createReview(TriggerCreateReviewRequest request)
	{
		TriggerCreateReviewResponse response = JsonRpcUtils.create(TriggerCreateReviewResponse.class);
		response.setSuccess(true);

		Integer reviewId = request.getReviewId();

		// Here, we want to see if a review ID was passed in the request, and if so, if the user passed in
		// credentials, and if so, if they actually have permissions to access that review.
		Review review = null;
		Review existingReview = getEngine().loadEngineObjectById(Review.class, reviewId);
		User collabUser = getEngine().userByLogin(request.getAuthor());
		// Both checks are needed because the lookup above runs even when the request carries no
		// review id.
		if (reviewId != null && existingReview != null)
		{
			if (!existingReview.canAccessContent(collabUser))
			{
				String productName = Product.current.getProductName();
				response.setSuccess(false);
				response.setErrorMessage("The " + productName + " user which is running this version control " +
						"trigger is not allowed to access Review #" + existingReview.getId() + ".  " +
						"Contact your version control server administrator and ask them to configure the trigger with a " +
						productName + " user that has more permissions (typically a " + productName + " administrator user account)."
				);
				return response;
			}

			// The existing review is only reused if its phase is not a failed one.
			Phase phase = existingReview.getPhase();
			// A review in a failed phase is passed over, so the code falls through to creating a
			// new review.
			if( !phase.isFail() )
			{
				// Without addOnMatch the call fails, but the existing id is still saved as the
				// last review.
				if(request.isAddOnMatch())
				{
					review = existingReview;
				}
				else
				{
					response.setErrorMessage("Not creating a new review for changelist " + request.getChangelistDisplayMessage() + " because the review already exists.");
					response.setSuccess(false);
					ConfigUtils.saveLastReview(existingReview.getId());
					return response;
				}
			}
		}

		// An author with no matching login makes the system user the creator.
		if (collabUser == null)
		{
			collabUser = getEngine().userGetSystem();
		}
		if (review == null)
		{
			// The title is the message's first line cut to 128 characters; the "Created:" display
			// message is set only for new reviews.
			review = getEngine().reviewCreate(collabUser, Strings.getLimitedLengthString(Strings.getFirstLine(request.getReviewMessage()), 128));
			response.setReviewDisplayMessage("Created: " + review.getDisplayText(true));
		}

		// Reused and new reviews alike are saved as the last review and returned by id.
		ConfigUtils.saveLastReview(review.getId());
		response.setReviewId(review.getId());
		return response;
	}

	/**
	 * Matches exact, case-sensitive display names; any other name returns null, leaving the client
	 * configuration without an SCM system.
	 */
	private IScmSystem getScmSystemByName(String name)
	{
		switch (name)
		{
		case "AccuRev":
			return AccuRevSystem.INSTANCE;
		case "ClearCase":
			return ClearCaseSystem.INSTANCE;
		case "CVS":
			return CvsSystem.INSTANCE;
		case "Git":
			return GitSystem.INSTANCE;
		case "Mercurial":
			return MercurialSystem.INSTANCE;
		case "PTC Integrity":
			return MksSystem.INSTANCE;
		case "Perforce":
			return P4System.INSTANCE;
		case "Rational Team Concert":
			return RtcSystem.INSTANCE;
		case "Subversion":
			return SubversionSystem.INSTANCE;
		case "Rational Synergy":
			return SynergySystem.INSTANCE;
		case "Team Foundation Server":
			return TfsSystem.INSTANCE;
		default:
			return null;
		}
	}

	/**
	 * Each entry carries the review id and is marked completed only when the phase is exactly
	 * COMPLETED.
	 */
	private List<ReviewResponse> getReviewIdsList(List<Review> reviews)
	{
		List<ReviewResponse> reviewList = new LinkedList<>();
		for (Review review : reviews)
		{
			ReviewResponse response = JsonRpcUtils.create(ReviewResponse.class);
			response.setReviewId(review.getId());
			response.setCompleted(review.getPhase() == Phase.COMPLETED);
			reviewList.add(response);
		}
		return reviewList;
	}

	private List<Review> findReviewsByChangelist(TriggerFindReviewsByIdRequest request)
	{
		ScmChangelistProxy changelist = new ScmChangelistProxy();
		changelist.setId(request.getChangeListId());

		ScmClientConfigurationProxy clientConfiguration = new ScmClientConfigurationProxy();
		clientConfiguration.setScmSystem(getScmSystemByName(request.getScmName()));

		ScmConnectionParametersProxy connectionParams = new ScmConnectionParametersProxy();
		connectionParams.setList(request.getConnectionParams());
		clientConfiguration.setServerConfiguration(connectionParams);

		changelist.setClientConfiguration(clientConfiguration);

		// The engine resolves the SCM config from the proxy changelist built from the request's
		// id, SCM name and connection parameters.
		ScmConfig scmConfig = getEngine().scmByAtomicChange(changelist).getScmConfig();
		// For Perforce with at most one Perforce config on the server, null is passed in place of
		// the resolved config.
		if (PerforceSystem.INSTANCE == changelist.getClientConfiguration().getScmSystem()
				&& getEngine().scmConfigsGetQuantity(PerforceSystem.INSTANCE, null) <= 1)
		{
			scmConfig = null;
		}
		List<Review> reviews = getEngine().reviewsFind(100, null, changelist.getId(), scmConfig);

		// Remove protected-mode reviews that user can't access
		Iterator<Review> itr = reviews.iterator();
		// The user is looked up by the GUID sent with the trigger, and every review is checked
		// against that user.
		User triggeringUser = getEngine().userByGuid(request.getUserGuid());
		while (itr.hasNext())
		{
			Review review = itr.next();
			if (!review.canAccessContent(triggeringUser))
			{
				itr.remove();
			}
		}

		// Remove reviews in a failed phase
		itr = reviews.iterator();
		// A second pass removes reviews whose phase reports failure, as findSVNReviewsById's
		// callers never see them either.
		while (itr.hasNext())
		{
			Review review = itr.next();
			Phase phase = review.getPhase();
			if (phase.isFail())
			{
				itr.remove();
			}
		}

		return reviews;
	}

	/**
	 * Puts prefix plus replacement into the description, replacing the first line that starts with
	 * the prefix or else adding it as a new last line; a blank prefix returns the description
	 * untouched.
	 */
	static String updateChangelistDescription(String changeDescription, String prefix, String replacement)
	{
		if(StringUtils.isBlank(prefix))
		{
			return changeDescription;
		}

		// MULTILINE makes ^ and $ match at line boundaries and the character class stops the match
		// at a line break, so exactly one line matches; the prefix is trimmed and escaped and
		// matched ignoring case.
		Pattern patternLocate = Pattern.compile("^" + Strings.escapeForPattern(prefix.trim()) + "[^\\r\\n]*$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
		// defaultString turns a null description into an empty string, which cannot match because
		// the trimmed prefix is not blank.
		Matcher locate = patternLocate.matcher(StringUtils.defaultString(changeDescription));

		// Example: "Fix bug\nReview: 12" with prefix "Review: " and replacement "34" matches from
		// index 8 to 18 and becomes "Fix bug\nReview: 34"; the untrimmed prefix is written back.
		if(locate.find())
		{
			int start = locate.start();
			int end = locate.end();

			return changeDescription.substring(0, start) + prefix + replacement + changeDescription.substring(end);
		}

		// A blank description, whitespace included, is replaced by the new line alone.
		if(StringUtils.isBlank(changeDescription))
		{
			return prefix + replacement;
		}

		StringBuffer result = new StringBuffer(changeDescription);
		// A line separator is added only when the text does not already end in a line break, so
		// "Fix bug" becomes "Fix bug", a separator, then "Review: 34".
		char lastChar = changeDescription.charAt(changeDescription.length() - 1);
		if(lastChar != '\n' && lastChar != '\r')
		{
			result.append(SystemUtils.LINE_SEPARATOR);
		}

		result.append(prefix).append(replacement);

		return result.toString();
	}
}
