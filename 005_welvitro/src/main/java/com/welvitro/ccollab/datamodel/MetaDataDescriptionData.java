/*
 * Holds the stored values of one custom field description, with defaults that make a string field.
 * initialize fills the fields from caller arguments and ends with clampRange, which narrows min
 * and max to the bounds of the chosen type. getValidators adds one DataValidator per field to the
 * map the base class starts, keyed by field name.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * <p>
 * Data model for meta-data field descriptions.
 */
class MetaDataDescriptionData
	extends DataObjectBase<MetaDataDescription, MetaDataDescriptionData>
{
	public MetaDataDescriptionData()
	{
	}

	public String				category		= "";
	public String				title			= "";
	public String 				description		= "";
	public Integer				seq 			= 1;
	public Character			type			= MetaDataDescription.Type.STRING.getDatabaseChar();
	/**
	 * The min and max defaults start at the widest database integer bounds; clampRange narrows
	 * them to the type's own limits.
	 */
	public Integer				min 			= MetaDataDescription.MIN_DATABASE_INTEGER;
	public Integer				max 			= MetaDataDescription.MAX_DATABASE_INTEGER;
	public String				validator		= "";     // regular expression for string values
	public String 				targetType		= ""; 	  // target object type
	public Character			perUser			= Engine.CHAR_N;
	
	/**
	 * These keys repeat the names of the public fields above, and getValidators uses them as map
	 * keys.
	 */
	private static final String FIELD_CATEGORY			= "category";
	private static final String FIELD_TITLE				= "title";
	private static final String FIELD_DESCRIPTION		= "description";
	private static final String FIELD_SEQ				= "seq";
	private static final String FIELD_VALIDATOR			= "validator";
	private static final String FIELD_TARGET_TYPE		= "targetType";
	private static final String FIELD_PER_USER			= "perUser";

	@Override
	public void getValidators( Map<String,DataValidator> validators)
	{
		super.getValidators( validators);
		
		validators.put( FIELD_CATEGORY, new DataValidator(0, 255, true));
		validators.put( FIELD_TITLE, new DataValidator(0, 255));
		validators.put( FIELD_DESCRIPTION, new DataValidator(0, 255));
		// The range is symmetric around zero, so the inactive sequence value INACTIVE_SEQ (99999)
		// is still accepted.
		validators.put( FIELD_SEQ, new DataValidator(-MetaDataDescription.INACTIVE_SEQ, MetaDataDescription.INACTIVE_SEQ));
		validators.put( FIELD_VALIDATOR, new DataValidator(0, 255));
		validators.put( FIELD_TARGET_TYPE, new DataValidator(0, 30)
				.setSince( 510));
		validators.put( FIELD_PER_USER, MetaDataDescription.PER_USER_DATA_VALIDATOR);
	}
	
	public void initialize( String category,
			String prompt,
			String description,
			Integer seq,
			MetaDataDescription.Type type,
			Integer min,
			Integer max,
			String validator,
			Class<? extends EngineObjectBase<?, ?>> rtype)
	{
		// This overload always creates a field that is not per user.
		initialize( category, prompt, description, seq, type, min, max, validator, rtype, false);
	}
	
	public void initialize( String category,
			String prompt,
			String description,
			Integer seq,
			MetaDataDescription.Type type,
			Integer min,
			Integer max,
			String validator,
			Class<? extends EngineObjectBase<?, ?>> rtype,
			boolean perUser)
	{
		// Each null argument leaves the current value, which is either the default or an earlier
		// setting.
		if (category != null)
			this.category = category;
		if (prompt != null)
			title = prompt;
		if (description != null)
			this.description = description;
		if (seq != null)
			this.seq = seq;
		if (type != null)
			this.type = type.getDatabaseChar();
		if (min != null)
			this.min = min;
		if (max != null)
			this.max = max;
		if (validator != null)
			this.validator = validator;
		// Unlike the other fields, targetType is always overwritten; defaultString turns a null
		// string from the conversion into "".
		targetType = StringUtils.defaultString( MetaDataUtilities.toTargetTypeString( rtype));
		this.perUser = perUser ? Engine.CHAR_Y : Engine.CHAR_N;
		
		// This runs after type is assigned, so the bounds come from the new type rather than the
		// old one.
		clampRange();
	}
	
	/**
	 * Min can only rise and max can only fall. With the default STRING type, a min of -2000000000
	 * becomes max(-2000000000, 0) = 0, and a max of 2000000000 becomes min(2000000000, 255) = 255.
	 */
	public void clampRange()
	{
		MetaDataDescription.Type t = MetaDataDescription.Type.fromDatabaseChar( type);
		min = Math.max( min, t.getSmallestMinimum());
		max = Math.min( max, t.getLargestMaximum());
	}
}
