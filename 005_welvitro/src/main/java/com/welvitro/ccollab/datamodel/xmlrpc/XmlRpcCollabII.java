/*
 * Serves XML-RPC queries for one user. Each method loads data-model objects through that user's
 * Engine, wraps them in a client-side DM object and flattens the wrapper into a Map with the
 * shared XmlRpcConverter in toMap. The user and client GUID fixed at construction go into the
 * wrappers, so each result is computed for that user and client. The review-file and
 * review-summary calls follow one order. In active mode they check the license, then load the
 * review and reject it if missing or inaccessible, then build the result, and only in active mode
 * record user activity.
 */
package com.welvitro.ccollab.datamodel.xmlrpc;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.datamodel.ActionItem;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.LicenseManager;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.ReviewAccessException;
import com.welvitro.ccollab.datamodel.client.impl.DMActionItem;
import com.welvitro.ccollab.datamodel.client.impl.DMClientActionItem;
import com.welvitro.ccollab.datamodel.client.impl.DMClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.impl.DMGroupNode;
import com.welvitro.ccollab.datamodel.client.impl.DMRecentParticipants;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewFile;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummary;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewTemplate;
import com.welvitro.ccollab.datamodel.client.impl.DMUser;
import com.welvitro.ccollab.datamodel.convert.impl.XmlRpcConverter;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.util.commons.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class XmlRpcCollabII implements IXmlRpcCollabII
{
	/**
	 * Every query runs through this user's engine, and permission, default-group and
	 * default-template checks use this user.
	 */
	private final User 		m_currentUser;
	private final int		m_clientBuild;
	/**
	 * Handed to the action-item, review-file and review-summary wrappers so their data is built
	 * for this client.
	 */
	private final String	m_clientGuid;
	
	public XmlRpcCollabII(	User	i_user,
							int		i_clientBuild,
							String	i_clientGuid)
	{
		m_currentUser	= i_user;
		m_clientBuild	= i_clientBuild;
		m_clientGuid	= i_clientGuid;
	}
	
	/**
	 * Returns one map of global settings built for the current user.
	 */
	public Map<String, ?>	getClientSystemGlobals()
	{
		return toMap(new DMClientSystemGlobals(m_currentUser));
	}
	
	public List<Map<String, ?>>	getActionItems()
	{
		// Both action-item methods read the same list and produce one map per item, in the same
		// order, differing only in the wrapper used.
		List<ActionItem>	serverActionItems	= m_currentUser.getActionItems();
		List<Map<String, ?>>	actionItems		= new ArrayList<Map<String, ?>>(serverActionItems.size());
		
		// Each item is flattened on its own; an empty server list yields an empty result.
		for (ActionItem actionItem : serverActionItems)	actionItems.add(toMap(new DMActionItem(actionItem)));
		
		return actionItems;
	}
	
	/**
	 * Unlike getActionItems, each wrapper also gets the client GUID and user.
	 */
	public List<Map<String, ?>>	getClientActionItems()
	{
		List<ActionItem>	serverActionItems	= m_currentUser.getActionItems();
		List<Map<String, ?>>	clientActionItems	= new ArrayList<Map<String, ?>>(serverActionItems.size());
		
		for (ActionItem actionItem : serverActionItems)
		{
			clientActionItems.add(
					toMap(new DMClientActionItem(actionItem, m_clientGuid, m_currentUser)));
		}
		
		return clientActionItems;
	}
	
	public Map<String, ?>	getReviewFile(
			int			i_reviewId,
			int			i_versionId,
			String		i_updateToken,
			boolean		i_activeMode)
	throws ReviewDoesNotExistException, ReviewFileDoesNotExistException, ReviewAccessException
	{
		// The license is checked only when the caller asks for active mode, and before any lookup,
		// so an unlicensed active request fails with a RuntimeException carrying the license
		// message.
		if (i_activeMode && m_currentUser.isLicenseCheckNeeded())
		{
			String licenseErrorMsg = LicenseManager.checkLicenseForUserLogin(m_currentUser);
			if (licenseErrorMsg != null)
				throw new RuntimeException(licenseErrorMsg);
		}
		
		// A missing review and a review the user may not read fail with distinct exceptions; the
		// access exception carries the review's reason text.
		Review	review				= m_currentUser.getEngine().loadEngineObjectById(Review.class, i_reviewId);
		if (null == review)			throw new ReviewDoesNotExistException(i_reviewId);
		if (!review.canAccessContent(m_currentUser))
		{
			throw new ReviewAccessException(review.whyIsNotAllowedToAccessContent(m_currentUser));
		}
		
		LogicalFileHistory		lfh	= null;
		// The version is loaded only after the access check passes.
		final Version	version			= m_currentUser.getEngine().loadEngineObjectById(Version.class, i_versionId);
		
		if (null == version)	throw new ReviewFileDoesNotExistException(review, i_versionId);
		// An IllegalArgumentException from the canonical-history lookup is reported as a missing
		// review file, not passed on to the caller.
		try
		{
			lfh						= review.getCanonicalLogicalFileHistory(version);
		}
		catch (IllegalArgumentException x)
		{
			throw new ReviewFileDoesNotExistException(review, version);
		}
		
		DMReviewFile			file		= new DMReviewFile(m_currentUser, review, lfh, m_clientGuid, i_updateToken);
		// Activity is recorded after the file data is built, so a request that failed earlier
		// leaves no activity record.
		if (i_activeMode)	Workflow.registerUserActivity(m_currentUser, review, "file review client");
		
		return toMap(file);
	}

	/**
	 * Follows the same license, load and access steps as getReviewFile, without the version
	 * lookup.
	 */
	public Map<String, ?>	getReviewSummary(
			int			i_reviewId,
			String		i_updateToken,
			boolean		i_activeMode)
	throws ReviewDoesNotExistException, ReviewAccessException
	{
		User	user	= m_currentUser;
		if (i_activeMode && user.isLicenseCheckNeeded())
		{
			String licenseErrorMsg = LicenseManager.checkLicenseForUserLogin(user);
			if (licenseErrorMsg != null)
				throw new RuntimeException(licenseErrorMsg);
		}
		
		Review	review	= m_currentUser.getEngine().loadEngineObjectById(Review.class, i_reviewId);
		if (null == review)	throw new ReviewDoesNotExistException(i_reviewId);
		if (!review.canAccessContent(user))
		{
			throw new ReviewAccessException(review.whyIsNotAllowedToAccessContent(user));
		}
		
		DMReviewSummary	data	= new DMReviewSummary(review, user, m_clientGuid, i_updateToken);
		if (i_activeMode)	Workflow.registerUserActivity(user, review, "review client");
		
		return toMap(data);
	}
	
	/**
	 * Build numbers and licensed features come from the static Product, not from the user.
	 */
	public int	getServerBuild()
	{
		return Product.current.getProductBuild();
	}

	public int	getMinimumClientBuild()
	{
		return Product.current.getMinimumJavaClientBuild();
	}

	public Hashtable<String, Object>	getLicensedFeatures()
	{
		return DataModelUtils.getFeatureDictionary(Product.getFeatures());
	}
	
	public List<Map<String, ?>>	getGroups()
	{
		final Engine										engine			= m_currentUser.getEngine();
		// Only groups the user may associate with reviews are listed; the graph maps each of them
		// to its child groups.
		final Set<GroupDescription>							groups			= engine.groupsUserCanAssociateWithReviews(m_currentUser);
		final Map<GroupDescription, Set<GroupDescription>>	graph			= engine.groupsRelateChildren(groups);
		// Copied into a hash set so the per-group membership test below is a hash lookup.
		final Set<GroupDescription>							memberGroups	= Sets.newHashSet(engine.groupsByUser(m_currentUser));
		final GroupDescription								defaultGroup	= m_currentUser.getDefaultGroupToAssociateWithReview();
		
		List<Map<String, ?>>	serializedGroups	= Lists.newArrayListWithExpectedSize(groups.size());
		
		// Each group is flagged as the user's default when it equals the default group (equals
		// handles a null default), and as a member group when the user belongs to it.
		for (GroupDescription group : groups)
		{
			serializedGroups.add(toMap(
					new DMGroupNode(group,
									graph.get(group),
									ObjectUtils.equals(group, defaultGroup),
									memberGroups.contains(group))));
		}
		
		return serializedGroups;
	}
	
	public List<Map<String,?>>	getReviewTemplates()
	{
		final List<ReviewTemplate> templates;
		// Without multiple-workflow support only the engine's default template is listed.
		if (!Product.getFeatures().supportsMultipleWorkflows())
		{
			templates = Collections.singletonList(m_currentUser.getEngine().reviewTemplateGetDefault());
		}
		else
		{
			templates = m_currentUser.getEngine().reviewTemplatesFind(true, 1000);
		}
		
		// The user's default is compared with each template below to set its default flag.
		final ReviewTemplate defaultTemplate = m_currentUser.getDefaultTemplate();
		
		List<Map<String, ?>> serializedTemplates	= Lists.newArrayListWithCapacity(templates.size());
		
		for (ReviewTemplate template : templates)
		{
			serializedTemplates.add(toMap(new DMReviewTemplate(template, ObjectUtils.equals(template, defaultTemplate))));
		}
		
		return serializedTemplates;
	}
	
	public Map<String,?>	getRecentParticipants(
			String	i_reviewTemplateName,
			String	i_groupGuid)
	{
		Engine	engine	= m_currentUser.getEngine();
		
		// A null template name or group GUID becomes a null filter rather than a lookup.
		ReviewTemplate	rTemplate	= ((null == i_reviewTemplateName)
				? null
				: engine.reviewTemplateByName(i_reviewTemplateName));
		GroupDescription	group	= ((null == i_groupGuid)
				? null
				: engine.groupByGuid(i_groupGuid));
		
		return toMap(new DMRecentParticipants(m_currentUser, rTemplate, group));
	}
	
	public List<Map<String, ?>>	getPossibleParticipants(String i_groupGuid)
	{
		Engine				engine	= m_currentUser.getEngine();
		GroupDescription	group	= ((null == i_groupGuid) ? null : engine.groupByGuid(i_groupGuid));
		// Each tuple is read as an Integer at index 0 and a String at index 1; any other element
		// type throws a ClassCastException.
		Object[][]			tuples	= engine.getParticipantDropdownData("", group);
		
		List<Map<String, ?>>	serialized	= Lists.newArrayListWithCapacity(tuples.length);
		
		for (Object[] tuple : tuples)
		{
			serialized.add(
					toMap(new DMUser(((Integer) tuple[0]).intValue(), (String) tuple[1], m_currentUser)));
		}
		
		return serialized;
	}
	
	/**
	 * Package-private helper every query uses to turn a wrapper into its map form through the
	 * converter singleton.
	 */
	Map<String,?>	toMap(Object i_object)
	{
		XmlRpcConverter	converter	= XmlRpcConverter.getInstance();
		return converter.convert(i_object);
	}
}
