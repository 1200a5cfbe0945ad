/*
 * Stores one pairing of a group with an admin user. getValidators registers both ids as indexed
 * foreign keys. initialize copies both ids from their engine objects.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

class GroupAdminsData extends DataObjectBase<GroupAdmins, GroupAdminsData>
{
	public static final String FIELD_GROUP_ID = "groupId";
	public Integer groupId = 0;

	public static final String FIELD_ADMIN_USER_ID = "adminUserId";
	public Integer adminUserId = 0;

	@Override
	public void getValidators(Map<String, DataValidator> validators)
	{
		super.getValidators(validators);
		validators.put(FIELD_GROUP_ID, DataValidator.getIndexedId()
			.setForeignKey(GroupDescriptionData.class, false)
			.setSince(605));
		validators.put(FIELD_ADMIN_USER_ID, DataValidator.getIndexedId()
			.setForeignKey(UserData.class, false)
			.setSince(605));
	}

	/**
	 * Initialize this object's state completely from the given data sources.
	 * 
	 * @param parent
	 * @param groupAdmin
	 */
	void initialize(GroupDescription parent, User groupAdmin)
	{
		// getId returns null for an object not yet saved, so the parent group and the user should
		// be saved first.
		groupId = parent.getId();
		adminUserId = groupAdmin.getId();
	}

	public GroupAdminsData()
	{
	}
}
