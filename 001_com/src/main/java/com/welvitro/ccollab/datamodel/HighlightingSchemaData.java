/*
 * Holds the persisted fields of one highlighting schema as public values with defaults, plus the
 * field-name and length constants used to query and validate them. Links to parent and inner
 * schemas are GUID strings, empty by default, and each yes/no setting is a Character starting at
 * Engine.CHAR_N, so a new schema takes every pattern and keyword list from its parent chain until
 * an override flag is set to CHAR_Y.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

public class HighlightingSchemaData extends DataObjectBase<HighlightingSchema, HighlightingSchemaData> {

	public String schemaGuid = "";
	public String parentSchemaGuid = "";
	public String innerSchemaGuid = "";
	public String title = "";
	public String description = "";
	/**
	 * Flags are stored as Engine.CHAR_Y or CHAR_N rather than boolean;
	 * HighlightingSchemaDataAccess converts them, treating any value other than CHAR_Y as false.
	 */
	public Character isCaseSensitive = Engine.CHAR_N;
	public String extensions = "";
	public String keywords = "";
	/**
	 * Starts as an underscore; HighlightingSchema concatenates this value along the parent chain.
	 */
	public String extraKeywordChars = "_";
	public Character isOverrideCommentPatterns = Engine.CHAR_N;
	public Character isOverrideConstantPatterns = Engine.CHAR_N;
	public Character isOverrideFunctionalPatterns = Engine.CHAR_N;
	public Character isOverrideInnerPatterns = Engine.CHAR_N;
	public Character isOverrideKeywords = Engine.CHAR_N;
	public Character isOverrideKeywordPatterns = Engine.CHAR_N;
	public Character isOverrideStringPatterns = Engine.CHAR_N;
	
	/**
	 * Names of the data fields as used in query criteria; HighlightingSchema looks schemas up by
	 * FIELD_SCHEMA_GUID.
	 */
	public static class Fields {
	    public static final String FIELD_ID = "id";
	    public static final String FIELD_SCHEMA_GUID = "schemaGuid";
	    public static final String FIELD_PARENT_SCHEMA_GUID = "parentSchemaGuid";
	    public static final String FIELD_INNER_SCHEMA_GUID = "innerSchemaGuid";
	    public static final String FIELD_TITLE = "title";
	    public static final String FIELD_DESCRIPTION = "description";
	    public static final String FIELD_IS_CASE_SENSITIVE = "isCaseSensitive";
	    public static final String FIELD_EXTENSIONS = "extensions";
	    public static final String FIELD_KEYWORDS = "keywords";
	    public static final String FIELD_EXTRA_KEYWORD_CHARS = "extraKeywordChars";
	    public static final String FIELD_IS_OVERRIDE_COMMENT_PATTERNS = "isOverrideCommentPatterns";
	    public static final String FIELD_IS_OVERRIDE_CONSTANT_PATTERNS = "isOverrideConstantPatterns";
	    public static final String FIELD_IS_OVERRIDE_FUNCTIONAL_PATTERNS = "isOverrideFunctionalPatterns";
	    public static final String FIELD_IS_OVERRIDE_INNER_PATTERNS = "isOverrideInnerPatterns";
	    public static final String FIELD_IS_OVERRIDE_KEYWORDS = "isOverrideKeywords";
	    public static final String FIELD_IS_OVERRIDE_KEYWORD_PATTERNS = "isOverrideKeywordPatterns";
	    public static final String FIELD_IS_OVERRIDE_STRING_PATTERNS = "isOverrideStringPatterns";
	}

	/**
	 * Minimum and maximum lengths paired per field and handed to DataValidator in getValidators;
	 * title is the only one with a minimum above zero, at 1 with a maximum of 127, and the three
	 * GUID links allow up to 32.
	 */
	public static class Lengths {
	    public static final int FIELD_SCHEMA_GUID_MIN = 0;
	    public static final int FIELD_SCHEMA_GUID = 32;
	    public static final int FIELD_PARENT_SCHEMA_GUID_MIN = 0;
	    public static final int FIELD_PARENT_SCHEMA_GUID = 32;
	    public static final int FIELD_INNER_SCHEMA_GUID_MIN = 0;
	    public static final int FIELD_INNER_SCHEMA_GUID = 32;
	    public static final int FIELD_TITLE_MIN = 1;
	    public static final int FIELD_TITLE = 127;
	    public static final int FIELD_DESCRIPTION_MIN = 0;
	    public static final int FIELD_DESCRIPTION = 255;
	    public static final int FIELD_EXTENSIONS_MIN = 0;
	    public static final int FIELD_EXTENSIONS = 255;
	    public static final int FIELD_KEYWORDS_MIN = 0;
	    public static final int FIELD_KEYWORDS = 16384;
	    public static final int FIELD_EXTRA_KEYWORD_CHARS_MIN = 0;
	    public static final int FIELD_EXTRA_KEYWORD_CHARS = 64;
	}
	
	@Override
	public void getValidators(Map<String, DataValidator> validators) {
		super.getValidators(validators);
		
		validators.put(Fields.FIELD_SCHEMA_GUID, new DataValidator(Lengths.FIELD_SCHEMA_GUID_MIN, Lengths.FIELD_SCHEMA_GUID));
		validators.put(Fields.FIELD_PARENT_SCHEMA_GUID, new DataValidator(Lengths.FIELD_PARENT_SCHEMA_GUID_MIN, Lengths.FIELD_PARENT_SCHEMA_GUID));
		validators.put(Fields.FIELD_INNER_SCHEMA_GUID, new DataValidator(Lengths.FIELD_INNER_SCHEMA_GUID_MIN, Lengths.FIELD_INNER_SCHEMA_GUID));
		validators.put(Fields.FIELD_TITLE, new DataValidator(Lengths.FIELD_TITLE_MIN, Lengths.FIELD_TITLE));
		validators.put(Fields.FIELD_DESCRIPTION, new DataValidator(Lengths.FIELD_DESCRIPTION_MIN, Lengths.FIELD_DESCRIPTION));
		validators.put(Fields.FIELD_EXTENSIONS, new DataValidator(Lengths.FIELD_EXTENSIONS_MIN, Lengths.FIELD_EXTENSIONS));
		validators.put(Fields.FIELD_KEYWORDS, new DataValidator(Lengths.FIELD_KEYWORDS_MIN, Lengths.FIELD_KEYWORDS));
		validators.put(Fields.FIELD_EXTRA_KEYWORD_CHARS, new DataValidator(Lengths.FIELD_EXTRA_KEYWORD_CHARS_MIN, Lengths.FIELD_EXTRA_KEYWORD_CHARS));
	}
	
		
}
