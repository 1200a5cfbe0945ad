package com.welvitro.ccollab.datamodel;

/**
 * Membership of a user in a group.
 */
public class GroupUsers extends EngineObjectBase<GroupUsers, GroupUsersData>
{
	public GroupUsers(final Engine engine, final GroupUsersData data) {
		super( engine, data );
	}
}
