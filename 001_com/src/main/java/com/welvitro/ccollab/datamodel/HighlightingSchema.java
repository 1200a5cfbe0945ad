/*
 * Wraps one stored highlighting schema record and builds the lexical rules a highlighter reads
 * from it, following links to a parent schema and an inner schema by their GUID keys. Every raw
 * field read and write goes through a HighlightingSchemaDataAccess delegate built over the same
 * data object the base class receives, so both views share one state. Pattern lists come from
 * engine queries for LexemePattern rows matching a lexeme type and schema id. Keywords, extra
 * keyword characters and patterns are merged up the parent chain, current schema first, until an
 * override flag stops the walk.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.highlighting.IBaseLexicalInfo;
import com.welvitro.highlighting.IBaseLexicalInfoInternal;
import com.welvitro.highlighting.IHighlightingSchema;
import com.welvitro.highlighting.IHighlightingSchemaDataAccess;
import com.welvitro.highlighting.IHighlightingSchemaInternal;
import com.welvitro.highlighting.ILexemePattern;
import com.welvitro.highlighting.LexemeType;
import com.welvitro.util.SmartBearUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HighlightingSchema 
extends EngineObjectBase<HighlightingSchema, HighlightingSchemaData> 
implements IHighlightingSchema, IHighlightingSchemaInternal, IHighlightingSchemaDataAccess,
IBaseLexicalInfo, IBaseLexicalInfoInternal {
	
	/**
	 * Built once in the constructor over the same HighlightingSchemaData passed to the base class,
	 * so writes through it change the data this object wraps.
	 */
	private IHighlightingSchemaDataAccess dataAccessDelegate;

	public HighlightingSchema(Engine engine, HighlightingSchemaData data) {
		super(engine, data);
		dataAccessDelegate = new HighlightingSchemaDataAccess(data);
	}

	@Override
	public IHighlightingSchemaDataAccess getHighlightingSchemaDataAccess() {
		return dataAccessDelegate;
	}

	/**
	 * Queries the engine for LexemePattern objects whose type criterion holds the lexeme type code
	 * as a string and whose schemaId matches, copying them into a new list; with no matches the
	 * list is empty.
	 */
	private List<ILexemePattern> getPatterns(LexemeType lexemeType, Integer schemaId) {
		List<ILexemePattern> result = new ArrayList<ILexemePattern>();
		Map<String, Serializable> criteria = new HashMap<String, Serializable>();
		criteria.put("type", String.valueOf(lexemeType.getCode()));
		criteria.put("schemaId", schemaId);
		
		Engine engine = getEngine();
		Iterable<LexemePattern> lexemes = Engine.getObjectIterable(engine, LexemePatternData.class, criteria);		
		for (LexemePattern lexemePattern : lexemes) {
			result.add(lexemePattern);
		}
		
		return result;
	}		
	
	/**
	 * Collects patterns of one type from schema, then its parent, grandparent and so on, own
	 * entries first. Only the starting schema's override flag, passed in as
	 * skipParentSchemaValues, decides whether ancestors are visited; once walking, the ancestors'
	 * own flags are not read. The loop ends when a parent key is blank or resolves to no schema.
	 */
	private List<ILexemePattern> getPatterns(LexemeType lexemeType, HighlightingSchema schema, boolean skipParentSchemaValues) {
		List<ILexemePattern> result = new ArrayList<ILexemePattern>();
		
		HighlightingSchema nextSchema = schema;
		
		while (nextSchema != null) {
			result.addAll(getPatterns(lexemeType, nextSchema.getId()));
			
			if (skipParentSchemaValues) {
				break;
			}
			
			String nextSchemaParentKey = nextSchema.getParentSchemaGuidRawData();
			
			// getSchemaByKey returns null for a blank parent key, which is what ends the loop at
			// the root schema.
			nextSchema = getSchemaByKey(nextSchemaParentKey);
		}
		
		return result;
	}		
		
	/**
	 * Resolves a stored GUID link by querying on the schemaGuid field, passing 1 to the query, and
	 * returns the first object of the result; a blank or null key skips the query and gives null.
	 */
	private HighlightingSchema getSchemaByKey(String schemaKey) {
		if (StringUtils.isBlank(schemaKey))
			return null;
		
		Engine engine = getEngine();
		Map<String, String> criteria = Collections.singletonMap(HighlightingSchemaData.Fields.FIELD_SCHEMA_GUID, schemaKey);
		List<HighlightingSchema> results = engine.queryObjectsSimple(HighlightingSchemaData.class, criteria, 1);
		
		return SmartBearUtils.getFirstObject(results);
	}
		
	@Override
	public String getKey() {
		return getSchemaGuidRawData();
	}

	@Override
	public String getTitle() {
		return getTitleRawData();
	}
	
	public String getDescription() {
		return getDescriptionRawData();
	}
	
	/**
	 * Splits the raw value on line breaks, semicolons, commas or whitespace runs: "c;h,cpp" gives
	 * [c, h, cpp]. Adjacent separators such as ", " yield an empty entry between them, an empty
	 * raw value gives a one-element list holding "", and the list from Arrays.asList is
	 * fixed-size.
	 */
	public List<String> getExtensions() {
		String extensions = getExtensionsRawData();
		
		return Arrays.asList(extensions.split("\\r?\\n|\\r|;|,|\\s+"));
	}
	
	public IHighlightingSchema getParentSchema() {
		String schemaParentKey = getParentSchemaGuidRawData();
		return getSchemaByKey(schemaParentKey);
	}
	
	public IHighlightingSchema getInnerSchema() {
		String innerSchemaGuid = getInnerSchemaGuidRawData();
		
		return getSchemaByKey(innerSchemaGuid);
	}

	public String getSchemaGuidRawData() {		
		return dataAccessDelegate.getSchemaGuidRawData();
	}

	public void setSchemaGuidRawData(String schemaGuid) {
		dataAccessDelegate.setSchemaGuidRawData(schemaGuid);
	}

	public String getParentSchemaGuidRawData() {
		return dataAccessDelegate.getParentSchemaGuidRawData();
	}

	public void setParentSchemaGuidRawData(String parentSchemaGuid) {
		dataAccessDelegate.setParentSchemaGuidRawData(parentSchemaGuid);
	}

	public String getInnerSchemaGuidRawData() {
		return dataAccessDelegate.getInnerSchemaGuidRawData();
	}

	public void setInnerSchemaGuidRawData(String innerSchemaGuid) {
		dataAccessDelegate.setInnerSchemaGuidRawData(innerSchemaGuid);
	}

	public String getTitleRawData() {
		return dataAccessDelegate.getTitleRawData();
	}

	public void setTitleRawData(String title) {
		dataAccessDelegate.setTitleRawData(title);
	}

	public String getDescriptionRawData() {
		return dataAccessDelegate.getDescriptionRawData();
	}

	public void setDescriptionRawData(String description) {
		dataAccessDelegate.setDescriptionRawData(description);
	}

	public boolean isCaseSensitiveRawData() {
		return dataAccessDelegate.isCaseSensitiveRawData();
	}

	public void setCaseSensitiveRawData(boolean isCaseSensitive) {
		dataAccessDelegate.setCaseSensitiveRawData(isCaseSensitive);
	}

	public String getExtensionsRawData() {
		return dataAccessDelegate.getExtensionsRawData();
	}

	public void setExtensionsRawData(String extensions) {
		dataAccessDelegate.setExtensionsRawData(extensions);
	}

	public String getKeywordsRawData() {
		return dataAccessDelegate.getKeywordsRawData();
	}

	public void setKeywordsRawData(String keywords) {
		dataAccessDelegate.setKeywordsRawData(keywords);
	}

	public String getExtraKeywordCharsRawData() {
		return dataAccessDelegate.getExtraKeywordCharsRawData();
	}

	public void setExtraKeywordCharsRawData(String extraKeywordChars) {
		dataAccessDelegate.setExtraKeywordCharsRawData(extraKeywordChars);
	}

	public boolean isOverrideCommentPatterns() {
		return dataAccessDelegate.isOverrideCommentPatterns();
	}

	public void setOverrideCommentPatterns(boolean isOverride) {
		dataAccessDelegate.setOverrideCommentPatterns(isOverride);
	}

	public boolean isOverrideConstantPatterns() {
		return dataAccessDelegate.isOverrideConstantPatterns();
	}

	public void setOverrideConstantPatterns(boolean isOverride) {
		dataAccessDelegate.setOverrideConstantPatterns(isOverride);
	}

	public boolean isOverrideFunctionalPatterns() {
		return dataAccessDelegate.isOverrideFunctionalPatterns();
	}

	public void setOverrideFunctionalPatterns(boolean isOverride) {
		dataAccessDelegate.setOverrideFunctionalPatterns(isOverride);
	}

	public boolean isOverrideInnerPatterns() {
		return dataAccessDelegate.isOverrideInnerPatterns();
	}

	public void setOverrideInnerPatterns(boolean isOverride) {
		dataAccessDelegate.setOverrideInnerPatterns(isOverride);
	}

	public boolean isOverrideKeywords() {
		return dataAccessDelegate.isOverrideKeywords();
	}

	public void setOverrideKeywords(boolean isOverride) {
		dataAccessDelegate.setOverrideKeywords(isOverride);
	}

	public boolean isOverrideKeywordPatterns() {
		return dataAccessDelegate.isOverrideKeywordPatterns();
	}

	public void setOverrideKeywordPatterns(boolean isOverride) {
		dataAccessDelegate.setOverrideKeywordPatterns(isOverride);
	}

	public boolean isOverrideStringPatterns() {
		return dataAccessDelegate.isOverrideStringPatterns();
	}

	public void setOverrideStringPatterns(boolean isOverride) {
		dataAccessDelegate.setOverrideStringPatterns(isOverride);
	}
	
	public boolean isCaseSensitive() {
		return isCaseSensitiveRawData();
	}
	
	/**
	 * With the comment override flag clear, this schema's comment patterns come first, followed by
	 * those of each ancestor reachable through parent links; with it set, only this schema's. The
	 * other merged pattern getters below follow the same rule with their own flag.
	 */
	public List<ILexemePattern> getCommentPatterns() {
		return getPatterns(LexemeType.COMMENT, this, isOverrideCommentPatterns());	
	}
	
	public List<ILexemePattern> getConstantPatterns() {
		return getPatterns(LexemeType.CONSTANT, this, isOverrideConstantPatterns());	
	}
	
	public List<ILexemePattern> getFunctionalPatterns() {
		return getPatterns(LexemeType.FUNCTIONAL, this, isOverrideFunctionalPatterns());	
	}
	
	public List<ILexemePattern> getInnerPatterns() {
		return getPatterns(LexemeType.INNER, this, isOverrideInnerPatterns());	
	}
	
	/**
	 * The inner schema doubles as the inner lexical info, since this class implements
	 * IBaseLexicalInfo; null when no inner GUID is stored or none matches.
	 */
	public IBaseLexicalInfo getInnerLexicalInfo() {
		return getInnerSchema();
	}
	
	/**
	 * Unlike getPatterns, each schema in the chain is checked for its own keyword override flag,
	 * and the walk stops after adding the keywords of the first schema that sets it. Example: a
	 * child with "if else" and no override over a parent with "int" gives [if, else, int].
	 * Duplicates are kept, and a schema with empty keywords contributes one "" entry.
	 */
	public List<String> getKeywords() {
		List<String> result = new ArrayList<String>();
		
		HighlightingSchema nextSchema = this;
		
		while (nextSchema != null) {
			String keywordsRawData = nextSchema.getKeywordsRawData();
			result.addAll(Arrays.asList(keywordsRawData.split("\\r?\\n|\\r|;|,|\\s+")));
			
			if (nextSchema.isOverrideKeywords())
				break;
			
			String nextSchemaParentKey = nextSchema.getParentSchemaGuidRawData();
			nextSchema = getSchemaByKey(nextSchemaParentKey);
		}
		
		return result;
	}
	
	/**
	 * Concatenates each schema's extra keyword characters up the chain, stopping on the same
	 * keyword override flag getKeywords uses. With the default "_" in both a child and its parent
	 * the result is "__"; repeated characters are not removed.
	 */
	public String getExtraKeywordChars() {
		StringBuilder resultBuilder = new StringBuilder(); 
		
		HighlightingSchema nextSchema = this;
		
		while (nextSchema != null) {
			String extraKeywordCharsRawData = nextSchema.getExtraKeywordCharsRawData();
			resultBuilder.append(extraKeywordCharsRawData);
			
			if (nextSchema.isOverrideKeywords())
				break;
			
			String nextSchemaParentKey = nextSchema.getParentSchemaGuidRawData();
			nextSchema = getSchemaByKey(nextSchemaParentKey);
		}
		
		return resultBuilder.toString();
	}
	
	public List<ILexemePattern> getKeywordPatterns() {
		return getPatterns(LexemeType.KEYWORD, this, isOverrideKeywordPatterns());	
	}
	
	public List<ILexemePattern> getStringPatterns() {
		return getPatterns(LexemeType.STRING, this, isOverrideStringPatterns());	
	}
	
	/**
	 * The Own variants pass true as the skip flag, so they return only this schema's patterns
	 * whatever its override flags say.
	 */
	public List<ILexemePattern> getOwnCommentPatterns() {
		return getPatterns(LexemeType.COMMENT, this, true);	
	}
	
	public List<ILexemePattern> getOwnConstantPatterns() {
		return getPatterns(LexemeType.CONSTANT, this, true);	
	}
	
	public List<ILexemePattern> getOwnFunctionalPatterns() {
		return getPatterns(LexemeType.FUNCTIONAL, this, true);	
	}
	
	public List<ILexemePattern> getOwnInnerPatterns() {
		return getPatterns(LexemeType.INNER, this, true);	
	}

	public List<ILexemePattern> getOwnKeywordPatterns() {
		return getPatterns(LexemeType.KEYWORD, this, true);	
	}

	public List<ILexemePattern> getOwnStringPatterns() {
		return getPatterns(LexemeType.STRING, this, true);	
	}
}
