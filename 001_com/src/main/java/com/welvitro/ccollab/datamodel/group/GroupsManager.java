/*
 * Works out which groups a user may attach to reviews. A stored procedure returns the ids of the
 * user's groups and their ancestors, and the engine loads those ids into group objects. The
 * single-group check asks the engine's proxy first when one exists. Otherwise administrators may
 * use any group, and other users may use only groups in their loaded set.
 */
package com.welvitro.ccollab.datamodel.group;

import com.google.common.collect.Sets;
import com.welvitro.ccollab.database.QueryResultStreamUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.GroupDescriptionData;
import com.welvitro.ccollab.datamodel.IEngineImplementationDataStore;
import com.welvitro.ccollab.datamodel.User;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupsManager implements IGroupsManager
{
	Engine engine;
	IEngineImplementationDataStore engineData;

	public GroupsManager(Engine engine, IEngineImplementationDataStore engineData)
	{
		this.engine = engine;
		this.engineData = engineData;
	}

	@Override
	public Set<GroupDescription> groupsUserCanAssociateWithReviews(User user)
	{
		// The admin-groups flag follows the user's administrator status.
		return groupsUserCanAssociateWithReviews(user, user.isAdministrator());
	}

	@Override
	public Set<GroupDescription> groupsUserCanAssociateWithReviews(User user, boolean adminGroups)
	{
		List<Integer> groupIds = QueryResultStreamUtils
				.queryToIdList(engineData.getStoredProcedures().queryGroupsAndAncestorsByUser(user.getId(), adminGroups));

		Map<Integer, GroupDescription> groupMap = engine.loadByIds(GroupDescriptionData.class, groupIds);
		return Sets.newHashSet(groupMap.values());
	}

	@Override
	public boolean groupCanBeAssociatedWithReviewByUser(User user, GroupDescription group)
	{
		if (engine.getImplProxy() != null)
			return engine.getImplProxy().groupCanBeAssociatedWithReviewByUser(user, group);

		// Administrators skip the query entirely. The contains test for other users relies on
		// GroupDescription equality.
		return user.isAdministrator() || groupsUserCanAssociateWithReviews(user).contains(group);
	}
}
