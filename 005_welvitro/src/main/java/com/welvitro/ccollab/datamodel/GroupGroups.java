package com.welvitro.ccollab.datamodel;

/**
 * Defines that one group is a sub-group of another.
 */
public class GroupGroups extends EngineObjectBase<GroupGroups,GroupGroupsData>
{
	public GroupGroups(final Engine engine, final GroupGroupsData data) {
		super( engine, data );
	}

	/**
	 * Looks the group up by id on every call. Unlike JoinReviewChangelist, nothing is cached.
	 */
	public GroupDescription getParent() {
		return getEngine().groupById( data.parentId );
	}

	public GroupDescription getChild() {
		return getEngine().groupById( data.childId );
	}
}
