/*
 * Answers a plugin client's XML-RPC calls for one user by loading server data and returning it as
 * maps or lists of maps. Data comes from the user's engine, from Product, or from a
 * CommonClientApiImpl built fresh for each call, and every result passes through toMap. The user,
 * client build and client GUID are fixed at construction and passed to factories, the converter
 * and the client API, so the output is shaped for that client. Not-found exceptions from the
 * client API's unversioned package are rethrown as the same-named exceptions resolved in this
 * package.
 */
package com.welvitro.ccollab.datamodel.xmlrpc;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.datamodel.ActionItem;
import com.welvitro.ccollab.datamodel.CommonClientApiImpl;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.VersionLocatableEngineObjectBase;
import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.NoLicenseAvailableException;
import com.welvitro.ccollab.datamodel.client.ReviewAccessException;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.impl.DMUser;
import com.welvitro.ccollab.datamodel.client.impl.ReviewSummaryServerDMFactory;
import com.welvitro.ccollab.datamodel.client.impl.ServerDMFactory;
import com.welvitro.ccollab.datamodel.convert.impl.XmlRpcConverter;
import org.apache.commons.lang3.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class XmlRpcCollabII implements IXmlRpcCollabII {

	protected final User currentUser;
	/**
	 * Build number the client reports; it sets which conversation types the review summary accepts
	 * and how toMap converts objects.
	 */
	protected final int clientBuild;
	/**
	 * Identifies the calling client; passed to client action items, the review summary factory and
	 * every CommonClientApiImpl.
	 */
	protected final String clientGuid;

	public XmlRpcCollabII(User currentUser, int clientBuild, String clientGuid) {
		this.currentUser = currentUser;
		this.clientBuild = clientBuild;
		this.clientGuid = clientGuid;
	}

	@Override
	public Map<String, ?> getClientSystemGlobals() {
		return toMap(ServerDMFactory.newClientSystemGlobals(currentUser));
	}

	@Override
	public List<Map<String, ?>> getActionItems() {
		// Results keep the order of the user's action items, one map per item.
		List<ActionItem> serverActionItems = currentUser.getActionItems();
		List<Map<String, ?>> actionItems = new ArrayList<Map<String, ?>>(serverActionItems.size());
		for (ActionItem actionItem : serverActionItems) {
			actionItems.add(toMap(ServerDMFactory.newActionItem(actionItem)));
		}

		return actionItems;
	}

	@Override
	public List<Map<String, ?>> getClientActionItems() {
		// Same source list as getActionItems, but each item is built by the client variant, which
		// also receives the client GUID and the user.
		List<ActionItem> serverActionItems = currentUser.getActionItems();
		List<Map<String, ?>> clientActionItems = new ArrayList<Map<String, ?>>(serverActionItems.size());
		for (ActionItem actionItem : serverActionItems) {
			clientActionItems.add(toMap(ServerDMFactory.newClientActionItem(actionItem, clientGuid, currentUser)));
		}

		return clientActionItems;
	}

	@Override
	public Map<String, ?> getReviewFile(int reviewId, int versionId, String updateToken, boolean active)
			throws ReviewDoesNotExistException, ReviewFileDoesNotExistException, ReviewAccessException, NoLicenseAvailableException {
		CommonClientApiImpl clientApi = getCommonClientApi();
		IReviewFile file;
		try {
			file = clientApi.getReviewFile(reviewId, versionId, updateToken, active);
		} catch (com.welvitro.ccollab.datamodel.client.unversioned.ReviewDoesNotExistException e) {
			throw new ReviewDoesNotExistException(e.getReviewId());
		} catch (com.welvitro.ccollab.datamodel.client.unversioned.ReviewFileDoesNotExistException e) {
			// The caught exception carries only ids, so the review and version are loaded again to
			// build a richer exception.
			Review review = currentUser.getEngine().loadEngineObjectById(Review.class, e.getReviewId());
			Version version = currentUser.getEngine().loadEngineObjectById(Version.class, e.getVersionId());
			// If the version id no longer loads, the exception is built from the raw id instead of
			// the Version object.
			if (version == null) {
				throw new ReviewFileDoesNotExistException(review, e.getVersionId());
			}
			throw new ReviewFileDoesNotExistException(review, version);
		}
		return toMap(file);
	}

	@Override
	public Map<String, ?> getReviewSummary(int reviewId, Map<String, ScmConsolidationMethod> consolidationMethods, String updateToken,
	                                       boolean active) throws ReviewDoesNotExistException, ReviewAccessException, NoLicenseAvailableException {
		CommonClientApiImpl clientApi = getCommonClientApi();
		Review review;
		try {
			// Loads the review, or throws the unversioned not-found exception, which is translated
			// below.
			review = clientApi.assertReviewSummary(reviewId, active);
		} catch (com.welvitro.ccollab.datamodel.client.unversioned.ReviewDoesNotExistException e) {
			throw new ReviewDoesNotExistException(e.getReviewId());
		}

		// Older plugins can't display conversations on spreadsheet cells.
		final int IN_PLACE_EDITING_ACTIVATED = 8100;
		// The cell scan runs only when there is no update token and the build is below 8100. For
		// example, build 8099 with a null token is refused if any comment or defect uses the CELL
		// locator. Build 8100, or any non-null token, skips the scan.
		if (updateToken == null && clientBuild < IN_PLACE_EDITING_ACTIVATED) {
			for (VersionLocatableEngineObjectBase<?, ?> locatable : Iterables.concat(review.getComments(), review.getDefects())) {
				if (locatable.getLocatorType() == LocatorType.CELL) {
					throw new ReviewAccessException("This Review contains conversations on spreadsheet cells.  Your plugin must be version "
							+ IN_PLACE_EDITING_ACTIVATED + " or higher to display this Review (currently you have plugin version " + clientBuild
							+ ").  Please upgrade your plugin or perform this Review using the web interface.");
				}
			}
		}
		// The factory gets the consolidation methods, client build and update token, so the
		// summary depends on all of them.
		IReviewSummary data = new ReviewSummaryServerDMFactory(review, consolidationMethods, currentUser, clientGuid, clientBuild, updateToken).build();
		return toMap(data);
	}

	/**
	 * @deprecated
	 */
	@Override
	@Deprecated
	public Map<String, ?> getReviewSummary(int reviewId, String updateToken, boolean active) throws ReviewDoesNotExistException,
			ReviewAccessException, NoLicenseAvailableException {
		// Passes an empty map, so the summary is built with no consolidation methods supplied.
		return getReviewSummary(reviewId, Collections.<String, ScmConsolidationMethod>emptyMap(), updateToken, active);
	}

	@Override
	public int getServerBuild() {
		return Product.current.getProductBuild();
	}

	@Override
	public int getMinimumClientBuild() {
		return Product.current.getMinimumJavaClientBuild();
	}

	@Override
	public Hashtable<String, Object> getLicensedFeatures() {
		return DataModelUtils.getFeatureDictionary(Product.getFeatures());
	}

	@Override
	public List<Map<String, ?>> getGroups() {
		Engine engine = currentUser.getEngine();
		// The groups listed are those the user may associate with reviews, not only the groups the
		// user belongs to.
		Set<GroupDescription> groups = engine.groupsUserCanAssociateWithReviews(currentUser);
		// Maps each listed group to its child groups; each node takes its own entry from this map.
		Map<GroupDescription, Set<GroupDescription>> graph = engine.groupsRelateChildren(groups);
		// Copied into a HashSet so the membership check in the loop is a hash lookup.
		Set<GroupDescription> memberGroups = Sets.newHashSet(engine.groupsByUser(currentUser));
		GroupDescription defaultGroup = currentUser.getDefaultGroupToAssociateWithReview();

		List<Map<String, ?>> serializedGroups = Lists.newArrayListWithExpectedSize(groups.size());
		for (GroupDescription group : groups) {
			// ObjectUtils.equals also handles a user with no default group: a null default matches
			// no group here.
			serializedGroups.add(toMap(ServerDMFactory.newGroupNode(group, graph.get(group), ObjectUtils.equals(group, defaultGroup),
					memberGroups.contains(group))));
		}
		return serializedGroups;
	}

	@Override
	public List<Map<String, ?>> getReviewTemplates() {
		CommonClientApiImpl clientApi = getCommonClientApi();
		List<IReviewTemplate> templates = clientApi.getReviewTemplates();
		List<Map<String, ?>> serializedTemplates = Lists.newArrayListWithCapacity(templates.size());
		for (IReviewTemplate template : templates) {
			serializedTemplates.add(toMap(template));
		}
		return serializedTemplates;
	}

	@Override
	public Map<String, ?> getRecentParticipants(String templateFilterName, String groupFilterGuid) {
		Engine engine = currentUser.getEngine();
		// A null name means no template filter; the factory then receives null.
		ReviewTemplate templateFilter = templateFilterName == null ? null : engine.reviewTemplateByName(templateFilterName);
		GroupDescription groupFilter = groupFilterGuid == null ? null : engine.groupByGuid(groupFilterGuid);

		return toMap(ServerDMFactory.newRecentParticipants(currentUser, templateFilter, groupFilter));
	}

	@Override
	public Map<String, ?> getRecentParticipants(int templateFilterId, String groupFilterGuid) {
		Engine engine = currentUser.getEngine();
		// An id of 0 means no template filter, matching a null name in the overload above.
		ReviewTemplate templateFilter = templateFilterId == 0 ? null : engine.loadEngineObjectById(ReviewTemplate.class,
				templateFilterId);
		GroupDescription groupFilter = groupFilterGuid == null ? null : engine.groupByGuid(groupFilterGuid);

		return toMap(ServerDMFactory.newRecentParticipants(currentUser, templateFilter, groupFilter));
	}

	@Override
	public List<Map<String, ?>> getPossibleParticipants(String groupGuid) {
		CommonClientApiImpl clientApi = getCommonClientApi();
		List<DMUser> users = clientApi.getPossibleParticipantUsers(groupGuid);
		List<Map<String, ?>> serialized = Lists.newArrayListWithCapacity(users.size());
		for (DMUser user : users) {
			serialized.add(toMap(user));
		}

		return serialized;
	}

	/**
	 * A new converter is made for each object, keyed only on the client build.
	 */
	Map<String, ?> toMap(Object obj) {
		XmlRpcConverter converter = new XmlRpcConverter(clientBuild);
		return converter.convert(obj);
	}

	/**
	 * Built fresh on each call, so no client API state is kept between XML-RPC calls.
	 */
	protected CommonClientApiImpl getCommonClientApi() {
		return new CommonClientApiImpl(currentUser, clientGuid, clientBuild);
	}

}
