/*
 * Reads and writes one HighlightingSchemaData's fields for HighlightingSchema, converting the Y/N
 * Character flags to booleans and back. Each setter assigns only when the new value differs from
 * the stored one. It keeps no state of its own beyond the final reference to the data object, so
 * every change lands directly in the shared record.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.highlighting.IHighlightingSchemaDataAccess;

import org.apache.commons.lang.StringUtils;

public class HighlightingSchemaDataAccess 
implements IHighlightingSchemaDataAccess {

	/**
	 * Fixed at construction; the same object the owning HighlightingSchema was built with.
	 */
	final private HighlightingSchemaData data;
	
	public HighlightingSchemaDataAccess(HighlightingSchemaData data) {
		this.data = data;
	}
	
	public String getSchemaGuidRawData() {
		return data.schemaGuid;
	}
	
	/**
	 * StringUtils.equals is null-safe, so a null here is compared and, if different, stored as
	 * null; only the parent and inner link setters turn null into an empty string.
	 */
	public void setSchemaGuidRawData(String schemaGuid) {
		if (!StringUtils.equals(data.schemaGuid, schemaGuid)) {
			data.schemaGuid = schemaGuid;
		}
	}
	
	public String getParentSchemaGuidRawData() {
		return data.parentSchemaGuid;
	}	
	
	public void setParentSchemaGuidRawData(String parentSchemaGuid) {
		if (!StringUtils.equals(data.parentSchemaGuid, parentSchemaGuid)) {
			// Null becomes "", keeping the field at its empty default; HighlightingSchema treats a
			// blank link as no parent, which ends its walk up the chain.
			data.parentSchemaGuid = parentSchemaGuid == null ? "" : parentSchemaGuid;
		}
	}
	
	public String getInnerSchemaGuidRawData() {
		return data.innerSchemaGuid;
	}
	
	public void setInnerSchemaGuidRawData(String innerSchemaGuid) {
		if (!StringUtils.equals(data.innerSchemaGuid, innerSchemaGuid)) {
			// Same null-to-empty rule as the parent link; a blank inner GUID makes getInnerSchema
			// return null.
			data.innerSchemaGuid = innerSchemaGuid == null ? "" : innerSchemaGuid;
		}
	}
	
	public String getTitleRawData() {
		return data.title;
	}
	
	public void setTitleRawData(String title) {
		if (!StringUtils.equals(data.title, title)) {
			data.title = title;
		}
	}
	
	public String getDescriptionRawData() {
		return data.description;
	}
	
	public void setDescriptionRawData(String description) {
		if (!StringUtils.equals(data.description, description)) {
			data.description = description;
		}
	}
	
	public boolean isCaseSensitiveRawData() {
		// Comparing from CHAR_Y means a null or any other character reads as false.
		return Engine.CHAR_Y.equals(data.isCaseSensitive);
	}
	
	public void setCaseSensitiveRawData(boolean isCaseSensitive) {
		// Maps true to CHAR_Y and false to CHAR_N, the only two values these flag setters store,
		// then writes only if the stored character differs.
		Character boolVal = isCaseSensitive ? Engine.CHAR_Y : Engine.CHAR_N;
		if (!data.isCaseSensitive.equals(boolVal)) {
			data.isCaseSensitive = boolVal;
		}
	}
	
	public String getExtensionsRawData() {
		return data.extensions;
	}
	
	public void setExtensionsRawData(String extensions) {
		if (!StringUtils.equals(data.extensions, extensions)) {
			data.extensions = extensions;
		}
	}
	
	public String getKeywordsRawData() {
		return data.keywords;
	}
	
	public void setKeywordsRawData(String keywords) {
		if (!StringUtils.equals(data.keywords, keywords)) {
			data.keywords = keywords;
		}
	}
	
	public String getExtraKeywordCharsRawData() {
		return data.extraKeywordChars;
	}
	
	public void setExtraKeywordCharsRawData(String extraKeywordChars) {
		if (!StringUtils.equals(data.extraKeywordChars, extraKeywordChars)) {
			data.extraKeywordChars = extraKeywordChars;
		}
	}
	
	/**
	 * HighlightingSchema reads each override flag to decide whether a lookup stays at this schema
	 * or also takes ancestors' entries; for pattern lists only the starting schema's flag counts,
	 * while keywords check it on every schema in the chain.
	 */
	public boolean isOverrideCommentPatterns() {
		return Engine.CHAR_Y.equals(data.isOverrideCommentPatterns);
	}
	
	public void setOverrideCommentPatterns(boolean isOverride) {
		Character boolVal = isOverride ? Engine.CHAR_Y : Engine.CHAR_N;
		if (!data.isOverrideCommentPatterns.equals(boolVal)) {
			data.isOverrideCommentPatterns = boolVal;
		}
	}
	
	public boolean isOverrideConstantPatterns() {
		return Engine.CHAR_Y.equals(data.isOverrideConstantPatterns);
	}
	
	public void setOverrideConstantPatterns(boolean isOverride) {
		Character boolVal = isOverride ? Engine.CHAR_Y : Engine.CHAR_N;
		if (!data.isOverrideConstantPatterns.equals(boolVal)) {
			data.isOverrideConstantPatterns = boolVal;
		}
	}
	
	public boolean isOverrideFunctionalPatterns() {
		return Engine.CHAR_Y.equals(data.isOverrideFunctionalPatterns);
	}
	
	public void setOverrideFunctionalPatterns(boolean isOverride) {
		Character boolVal = isOverride ? Engine.CHAR_Y : Engine.CHAR_N;
		if (!data.isOverrideFunctionalPatterns.equals(boolVal)) {
			data.isOverrideFunctionalPatterns = boolVal;
		}
	}
	
	public boolean isOverrideInnerPatterns() {
		return Engine.CHAR_Y.equals(data.isOverrideInnerPatterns);
	}
	
	public void setOverrideInnerPatterns(boolean isOverride) {
		Character boolVal = isOverride ? Engine.CHAR_Y : Engine.CHAR_N;
		if (!data.isOverrideInnerPatterns.equals(boolVal)) {
			data.isOverrideInnerPatterns = boolVal;
		}
	}
	
	/**
	 * This one flag governs both getKeywords and getExtraKeywordChars in HighlightingSchema.
	 */
	public boolean isOverrideKeywords() {
		return Engine.CHAR_Y.equals(data.isOverrideKeywords);
	}
	
	public void setOverrideKeywords(boolean isOverride) {
		Character boolVal = isOverride ? Engine.CHAR_Y : Engine.CHAR_N;
		if (!data.isOverrideKeywords.equals(boolVal)) {
			data.isOverrideKeywords = boolVal;
		}
	}
	
	public boolean isOverrideKeywordPatterns() {
		return Engine.CHAR_Y.equals(data.isOverrideKeywordPatterns);
	}
	
	public void setOverrideKeywordPatterns(boolean isOverride) {
		Character boolVal = isOverride ? Engine.CHAR_Y : Engine.CHAR_N;
		if (!data.isOverrideKeywordPatterns.equals(boolVal)) {
			data.isOverrideKeywordPatterns = boolVal;
		}
	}
	
	public boolean isOverrideStringPatterns() {
		return Engine.CHAR_Y.equals(data.isOverrideStringPatterns);
	}
	
	public void setOverrideStringPatterns(boolean isOverride) {
		Character boolVal = isOverride ? Engine.CHAR_Y : Engine.CHAR_N;
		if (!data.isOverrideStringPatterns.equals(boolVal)) {
			data.isOverrideStringPatterns = boolVal;
		}
	}
}
