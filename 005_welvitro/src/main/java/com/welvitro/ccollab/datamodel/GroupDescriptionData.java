/*
 * Holds the stored columns of a group together with the defaults a new record starts with, until
 * initialize sets its guid and type. getValidators registers one DataValidator for each field,
 * keyed by the FIELD_ name constants.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

class GroupDescriptionData extends DataObjectBase<GroupDescription, GroupDescriptionData>
{
	public static final String FIELD_GUID = "guid";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_TITLE = "title";
	public static final String FIELD_DESCRIPTION = "description";
	public static final String FIELD_REPORTING_ONLY = "reportingOnly";
	public static final String FIELD_ACTIVE = "active";

	// Primary Attributes
	public String guid = "";
	/**
	 * Defaults to ADMIN's code 'A' until initialize replaces it.
	 */
	public Character type = GroupDescription.GroupType.ADMIN.getCode();
	public String title = GroupDescription.DEFAULT_GROUP_TITLE;
	public String description = "";
	public Character reportingOnly = Engine.CHAR_N;
	public Character active = Engine.CHAR_Y;

	@Override
	public void getValidators( final Map<String, DataValidator> validators )
	{
		super.getValidators( validators );

		// Guid and the text fields accept 0 to 255 characters, and guid has an extra true flag.
		// Type and both flags must be exactly one character.
		validators.put( FIELD_GUID, new DataValidator( 0, 255, true ).setSince( 518 ) );
		validators.put( FIELD_TYPE, new DataValidator( 1, 1 ).setSince( 518 ) );
		validators.put( FIELD_TITLE, new DataValidator( 0, 255 ).setSince( 518 ) );
		validators.put( FIELD_DESCRIPTION, new DataValidator( 0, 255 ).setSince( 518 ) );
		validators.put( FIELD_REPORTING_ONLY, new DataValidator( 1, 1 ).setSince( 518 ) );
		// Active carries since value 530, while every other field here uses 518.
		validators.put( FIELD_ACTIVE, new DataValidator( 1, 1 ).setSince( 530 ) );
	}
	
	void initialize(final String guid, final GroupDescription.GroupType type )
	{
		this.guid = guid;
		this.type = type.getCode();
	}

	public GroupDescriptionData() {}
}
