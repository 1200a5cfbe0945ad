/*
 * Persisted label attached to a version. Both fields are validated from database version 607
 * onward: the version id as an indexed foreign key, and the label at 1 to 100 characters.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

public class LabeledLocationData extends DataObjectBase< LabeledLocation, LabeledLocationData >
{
	private static final int	INITIAL_DATABASE_VERSION	= 607;

	@Override
	public void getValidators( Map< String, DataValidator > dataValidators )
	{
		super.getValidators( dataValidators );
		dataValidators.put( FIELD_VERSIONID, DataValidator.getIndexedId()
				.setSince( INITIAL_DATABASE_VERSION ).
				setForeignKey( VersionData.class, false ) );
		dataValidators.put( FIELD_LABEL, new DataValidator( 1, MAX_LABEL_LENGTH ).setSince( INITIAL_DATABASE_VERSION ) );
	}

	private static final int	MAX_LABEL_LENGTH	= 100;

	private static final String	FIELD_LABEL			= "label";

	private static final String	FIELD_VERSIONID		= "versionId";

	public Integer versionId = 0;

	public String label = "";

	/**
	 * A null argument leaves the default in place. A null version keeps versionId at 0, and a null
	 * label keeps the empty string, which is below the label's 1-character minimum.
	 */
	public void initialize( Version version, String label )
	{
		if( version != null )
			versionId = version.getId();

		if( label != null )
			this.label = label;
	}

}
