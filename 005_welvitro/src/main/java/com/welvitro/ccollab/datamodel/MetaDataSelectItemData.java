/*
 * Holds the stored values of one selection item for a custom field. initialize copies in the
 * owning field's id, the sequence, the enabled flag as a Y/N character, and the text.
 * getValidators extends the base validator map with a length or range rule for each field.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * <p>
 * Data model for meta data field selection items.
 */
class MetaDataSelectItemData
	extends DataObjectBase<MetaDataSelectItem, MetaDataSelectItemData>
{
	public MetaDataSelectItemData()
	{
	}

	public Integer		fieldId = 0;
	public Integer		seq = 0;
	public Character	enabled = Engine.CHAR_Y;
	public String		title = "";
	public String		description = "";
	
	static final String FIELD_FIELDID	= "fieldId";
	static final String FIELD_SEQ		= "seq";
	static final String FIELD_TITLE		= "title";
	static final String FIELD_DESCRIPTION= "description";

	private static final int MAX_TITLE_LENGTH		= 255;
	private static final int MAX_DESCRIPTION_LENGTH = 1024;
	
	public void initialize( MetaDataDescription field,
			int seq,
			boolean active,
			String title,
			String desc)
	{
		// The field argument must not be null, because its id is read straight away.
		this.fieldId = field.getId();
		this.seq = seq;
		this.enabled = active ? Engine.CHAR_Y : Engine.CHAR_N;
		// Null title and description are stored as empty strings.
		this.title = StringUtils.defaultString( title);
		this.description = StringUtils.defaultString( desc);
	}
	
	@Override
	public void getValidators( Map<String, DataValidator> validators)
	{
		super.getValidators( validators);
		// fieldId is an indexed foreign key that points at a MetaDataDescriptionData row.
		validators.put( FIELD_FIELDID, DataValidator.getIndexedId()
				.setForeignKey( MetaDataDescriptionData.class, false)
				.setSince( 512));
		validators.put( FIELD_SEQ, new DataValidator(-MetaDataDescription.INACTIVE_SEQ, MetaDataDescription.INACTIVE_SEQ)
				.setSince( 512));
		// Titles must have at least one character, while descriptions may be empty.
		validators.put( FIELD_TITLE, new DataValidator(1, MAX_TITLE_LENGTH)
				.setSince( 512));
		validators.put( FIELD_DESCRIPTION, new DataValidator(0, MAX_DESCRIPTION_LENGTH)
				.setSince( 512));
	}
}
