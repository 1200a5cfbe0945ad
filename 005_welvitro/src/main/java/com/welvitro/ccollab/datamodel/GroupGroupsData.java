/*
 * Stores the parent and child group ids of one nesting link. Each id is validated as an indexed id
 * with a foreign key to GroupDescriptionData.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

class GroupGroupsData extends DataObjectBase<GroupGroups, GroupGroupsData>
{
	public static final String FIELD_PARENT_ID = "parentId";
	public static final String FIELD_CHILD_ID = "childId";

	// Foreign Key Indexes
	public Integer parentId = 0;
	/**
	 * Both ids stay 0 until initialize is called.
	 */
	public Integer childId = 0;

	@Override
	public void getValidators( final Map<String, DataValidator> validators )
	{
		super.getValidators( validators );

		validators.put( FIELD_PARENT_ID, DataValidator.getIndexedId().setForeignKey( GroupDescriptionData.class, false ).setSince( 518 ) );
		validators.put( FIELD_CHILD_ID, DataValidator.getIndexedId().setForeignKey( GroupDescriptionData.class, false ).setSince( 518 ) );
	}
	
	/**
	 * Copies the ids once at call time, so both groups need ids already assigned. A null argument
	 * throws NullPointerException.
	 */
	void initialize( final GroupDescription parent, final GroupDescription child )
	{
		this.parentId = parent.getId();
		this.childId = child.getId();
	}

	public GroupGroupsData() {}
}
