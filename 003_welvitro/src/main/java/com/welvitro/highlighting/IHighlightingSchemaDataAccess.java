/*
 * Stored form of a schema as get/set pairs. GUIDs, title, description, extensions, keywords and
 * extra keyword characters are raw strings, and case sensitivity is a flag. Seven Override flags,
 * one for keywords and one for each of the six pattern kinds, match the Override inherited
 * checkboxes labelled in HighlightingConsts.
 */
package com.welvitro.highlighting;

public interface IHighlightingSchemaDataAccess {
    /**
     * Parent and inner links are kept as raw GUID strings, not as object references.
     */
    String getSchemaGuidRawData();

    void setSchemaGuidRawData(String value);

    String getParentSchemaGuidRawData();

    void setParentSchemaGuidRawData(String value);

    String getInnerSchemaGuidRawData();

    void setInnerSchemaGuidRawData(String value);

    String getTitleRawData();

    void setTitleRawData(String value);

    String getDescriptionRawData();

    void setDescriptionRawData(String value);

    boolean isCaseSensitiveRawData();

    void setCaseSensitiveRawData(boolean value);

    String getExtensionsRawData();

    void setExtensionsRawData(String value);

    String getKeywordsRawData();

    void setKeywordsRawData(String value);

    String getExtraKeywordCharsRawData();

    void setExtraKeywordCharsRawData(String value);

    /**
     * Each Override flag has its own setter, so one pattern kind can replace what it inherits
     * while the others keep it.
     */
    boolean isOverrideCommentPatterns();

    void setOverrideCommentPatterns(boolean value);

    boolean isOverrideConstantPatterns();

    void setOverrideConstantPatterns(boolean value);

    boolean isOverrideFunctionalPatterns();

    void setOverrideFunctionalPatterns(boolean value);

    boolean isOverrideInnerPatterns();

    void setOverrideInnerPatterns(boolean value);

    boolean isOverrideKeywords();

    void setOverrideKeywords(boolean value);

    boolean isOverrideKeywordPatterns();

    void setOverrideKeywordPatterns(boolean value);

    boolean isOverrideStringPatterns();

    void setOverrideStringPatterns(boolean value);
}
