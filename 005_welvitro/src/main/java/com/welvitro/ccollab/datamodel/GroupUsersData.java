/*
 * Records that one user belongs to one group as a pair of ids. Each id is validated as an indexed
 * id, with a foreign key to GroupDescriptionData or UserData.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

class GroupUsersData extends DataObjectBase<GroupUsers, GroupUsersData>
{
	public static final String FIELD_GROUP_ID = "groupId";
	public static final String FIELD_USER_ID = "userId";

	// Foreign Key Indexes
	public Integer groupId = 0;
	public Integer userId = 0;

	@Override
	public void getValidators( final Map<String, DataValidator> validators )
	{
		super.getValidators( validators );

		validators.put( FIELD_GROUP_ID, DataValidator.getIndexedId().setForeignKey( GroupDescriptionData.class, false ).setSince( 518 ) );
		validators.put( FIELD_USER_ID, DataValidator.getIndexedId().setForeignKey( UserData.class, false ).setSince( 518 ) );
	}
	
	/**
	 * Here parent is the group and child is the user. Their ids are copied at call time, and a
	 * null argument throws NullPointerException.
	 */
	void initialize( final GroupDescription parent, final User child )
	{
		this.groupId = parent.getId();
		this.userId = child.getId();
	}

	public GroupUsersData() {}
}
