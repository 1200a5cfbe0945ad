package com.welvitro.ccollab.datamodel;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.ccollab.datamodel.client.NoLicenseAvailableException;
import com.welvitro.ccollab.datamodel.client.ReviewAccessException;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewFile;
import com.welvitro.ccollab.datamodel.client.impl.DMUser;
import com.welvitro.ccollab.datamodel.client.impl.ReviewFileServerPlainTextCommentsDMFactory;
import com.welvitro.ccollab.datamodel.client.impl.ServerDMFactory;
import com.welvitro.ccollab.datamodel.client.unversioned.ReviewDoesNotExistException;
import com.welvitro.ccollab.datamodel.client.unversioned.ReviewFileDoesNotExistException;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.util.commons.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * API operations performed as one logged-on user; every lookup goes through that user's engine.
 */
public class CommonClientApiImpl
{
	private final User currentUser; // the current logged on user of the API

	private final String clientGuid;

	private final int clientBuild;


	public CommonClientApiImpl(final User currentUser, final String clientGuid, final int clientBuild)
	{
		this.currentUser = currentUser;
		this.clientGuid = clientGuid;
		this.clientBuild = clientBuild;
	}

	
	/**
	 * Common method to ensure that a client of the API has a license and sets the last activity date.
	 *
	 * @param review		The review the client is involved in.
	 * @param source			A descriptive Activity/Source defining the nature of the activity.
	 * @throws NoLicenseAvailableException if client is out of licenses.
	 */
	public void handleLicenseAndActivity(final Review review, String source, boolean checkLicenseAndRegisterActivity) throws NoLicenseAvailableException
	{
		// The license is always checked; the flag only decides whether activity is registered.
		assertLicensed();
		if (checkLicenseAndRegisterActivity)
			registerActivity(review, source);
	}

	protected void registerActivity(final Review review, String source)
	{
		Workflow.registerUserActivity(currentUser, review, source);
	}

	
	protected void assertLicensed() throws NoLicenseAvailableException
	{
	    // A non-null message means the user has no license.
	    final String licenseErrorMsg = LicenseManager.checkLicenseForUserLogin(currentUser);
		if (licenseErrorMsg != null)
		{
			throw new NoLicenseAvailableException(licenseErrorMsg);
		}
	}

	/**
	 * Checks run in order: review exists, content access, version exists, file history, then
	 * license and activity. A missing or inaccessible review is therefore reported before any
	 * license problem.
	 */
	public DMReviewFile getReviewFile(final int reviewId, final int versionId, final String updateToken, boolean checkLicenseAndRegisterActivity)
			throws ReviewDoesNotExistException, ReviewFileDoesNotExistException, ReviewAccessException, NoLicenseAvailableException
	{
		final Review review = currentUser.getEngine().loadEngineObjectById(Review.class, reviewId);
		if (review == null)
		{
			throw new ReviewDoesNotExistException(reviewId);
		}
		if (!review.canAccessContent(currentUser))
		{
			throw new ReviewAccessException(review.whyIsNotAllowedToAccessContent(currentUser));
		}

		final Version version = currentUser.getEngine().loadEngineObjectById(Version.class, versionId);
		if (version == null)
		{
			throw new ReviewFileDoesNotExistException("No file with Version ID " + versionId + " exists", reviewId, versionId);
		}

		LogicalFileHistory history;
		try
		{
			// Find the LogicalFileHistory that the requested Version is connected to.
			history = review.getCanonicalLogicalFileHistory(version);
		}
		catch (IllegalArgumentException exception)
		{
			// This should never happen (i.e. we have a version but no logical file history to
			// associate it to), but we should attempt to handle the situation gracefully
			throw new ReviewFileDoesNotExistException(FilenameUtils.getName(version.getFilePath()) + " does not exist in " + review.getDisplayText(false), reviewId, versionId);
		}

		handleLicenseAndActivity(review, "Review File", checkLicenseAndRegisterActivity);

		// The license and activity step runs before the file model is built, so an unlicensed call
		// builds nothing.
		return new ReviewFileServerPlainTextCommentsDMFactory(currentUser, review, version, history, clientGuid, clientBuild, updateToken, null, null).build();
	}

	public ArrayList<DMUser> getPossibleParticipantUsers(String query, final String groupGuid, final int limit)
	{
		// A null or blank query becomes empty; any other query is passed untrimmed.
		if( null == query || query.trim().isEmpty() )
						query = "";

		final Engine engine = currentUser.getEngine();
		// A null guid applies no group filter.
		final GroupDescription group = groupGuid == null ? null : engine.groupByGuid(groupGuid);

		final Object[][] users = engine.getParticipantDropdownData(query, group, limit);

		final ArrayList<DMUser> serialized = Lists.newArrayListWithCapacity(users.length);
		for (final Object[] user: users)
		{
			// Each row must hold an Integer in column 0 and a String in column 1; any other shape
			// throws ClassCastException.
			serialized.add(ServerDMFactory.newUser( (Integer) user[0], (String) user[1]));
		}

		return serialized;
	}

	/**
	 * @deprecated Because of the possible degrading amount of {@link DMUser} that might be returned from a request.
	 * Please, use {@link #getPossibleParticipantUsers(String, String,int)} preferably.
	 */
	@Deprecated
	public ArrayList<DMUser> getPossibleParticipantUsers(String groupGuid)
	{
		// Sends no query and caps the result at 10000 users.
		return getPossibleParticipantUsers(null, groupGuid, 10000);
	}

	public List<IReviewTemplate> getReviewTemplates()
	{
		List<ReviewTemplate> templates;
		// Single-workflow servers expose only the default template.
		if (!Product.getFeatures().supportsMultipleWorkflows()) {
			// the server handles only one workflow, so return only the default one
			templates = Collections.singletonList(currentUser.getEngine().reviewTemplateGetDefault());
		} else {
			templates = currentUser.getEngine().getReviewTemplatesList(
					Engine.ReviewTemplateActiveState.onlyActive, 1000);
		}

		final ReviewTemplate defaultTemplate = currentUser.getDefaultTemplate();

		final List<IReviewTemplate> result = Lists.newArrayListWithCapacity(templates.size());

		for (final ReviewTemplate template: templates)
		{
			// Only the template equal to the user's default is flagged as default.
			result.add(ServerDMFactory.newReviewTemplate(currentUser, template, ObjectUtils.equals(template, defaultTemplate), clientBuild));
		}

		return result;
	}

	public List<IReviewTemplate> getReviewTemplates(final String guid, final int reviewId)
	{
		final GroupDescription group = currentUser.getEngine().groupByGuid(guid);

		List<ReviewTemplate> templates;
		// A null group (null or unknown guid) or an all-templates group gets every active
		// template.
		if (group == null || group.isAllTemplates()) //"All workflows" group
		{
			templates = currentUser.getEngine().getReviewTemplatesList(
					Engine.ReviewTemplateActiveState.onlyActive, 1000);
		}
		else //explicitly specified group, return templates in group
		{
			templates = currentUser.getEngine().templatesByGroup(group);
		}

		// The group's default template wins; the user's default applies only when the group has
		// none or there is no group.
		ReviewTemplate defaultTemplate = null;

		if (group != null) {
			defaultTemplate = group.getDefaultReviewTemplate();
		}

		if (defaultTemplate == null) {
			defaultTemplate = currentUser.getDefaultTemplate();
		}

		final List<IReviewTemplate> result = Lists.newArrayListWithCapacity(templates.size());

		for (final ReviewTemplate template: templates)
		{
			result.add(ServerDMFactory.newReviewTemplate(currentUser, template, ObjectUtils.equals(template, defaultTemplate), clientBuild));
		}

		return result;
	}

	/**
	 * Runs the same existence, access and license checks as getReviewFile and returns the review.
	 */
	public Review assertReviewSummary(
			final int reviewId, boolean checkLicenseAndRegisterActivity) throws ReviewDoesNotExistException, ReviewAccessException, NoLicenseAvailableException
	{
		final Review review = currentUser.getEngine().loadEngineObjectById(Review.class, reviewId);
		if (review == null)
		{
			throw new ReviewDoesNotExistException(reviewId);
		}
		if (!review.canAccessContent(currentUser))
		{
			throw new ReviewAccessException(review.whyIsNotAllowedToAccessContent(currentUser));
		}
		handleLicenseAndActivity(review, "Review Summary", checkLicenseAndRegisterActivity);

		return review;
	}

}
