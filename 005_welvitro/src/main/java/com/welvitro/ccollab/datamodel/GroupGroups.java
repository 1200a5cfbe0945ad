/*
 * Links a parent group to a child group by id. getParent and getChild load the full
 * GroupDescription through the engine on each call, while the id getters return the stored ids
 * without loading anything.
 */
package com.welvitro.ccollab.datamodel;

/**
 * Defines that one group is a sub-group of another.
 */
public class GroupGroups extends EngineObjectBase<GroupGroups,GroupGroupsData>
{
	public GroupGroups(final Engine engine, final GroupGroupsData data) {
		super( engine, data );
	}

	public GroupDescription getParent() {
		return getEngine().loadEngineObjectById( GroupDescription.class, data.parentId );
	}

	public GroupDescription getChild() {
		return getEngine().loadEngineObjectById( GroupDescription.class, data.childId );
	}

	public Integer getParentId() {
		return data.parentId;
	}

	public Integer getChildId() {
		return data.childId;
	}
}
