/*
 * Defines the root C-family schema, which holds only comment and string patterns and no extensions
 * or keywords; CppSchemaInitializer names its key as its parent.
 */
package com.welvitro.ccollab.datamodel.highlighting;

public final class BaseCSchemaInitializer extends BaseHighlightingSchemaInitializer
{
    public final static String SCHEMA_GUID = "6D1BB76A898545F59A6864854D132652";
    public final static String SCHEMA_TITLE = "Base C-family language";
    public final static String SCHEMA_DESCRIPTION = "Base schema for C-family languages";

    public BaseCSchemaInitializer()
    {
        // The raw value lists an underscore, a space and '#'; the C++ child's keyword list
        // contains words such as "#define" that include '#'.
        setExtraKeywordCharsRawData("_ #");
        // Main patterns
        addCommentPattern(MULTI_LINE_COMMENT_TITLE, MULTI_LINE_COMMENT_REG_EX, MULTI_LINE_COMMENT_REG_EX_FLAGS);
        // This is added with no flags, so "//.*" ends at the end of the line because '.' does not
        // match line breaks.
        addCommentPattern(SINGLE_LINE_COMMENT_TITLE, SINGLE_LINE_COMMENT_REG_EX);
        // Common strings for C-family languages
        addStringPattern(C_STYLE_DOUBLE_QUOTES_STRING_TITLE, C_STYLE_DOUBLE_QUOTES_STRING_REG_EX);
        addStringPattern(C_STYLE_SINGLE_QUOTES_STRING_TITLE, C_STYLE_SINGLE_QUOTES_STRING_REG_EX);
    }

    @Override
    protected String getSchemaGuid()
    {
        return BaseCSchemaInitializer.SCHEMA_GUID;
    }

    @Override
    protected String getSchemaTitle()
    {
        return BaseCSchemaInitializer.SCHEMA_TITLE;
    }

    @Override
    protected String getSchemaDescription()
    {
        return BaseCSchemaInitializer.SCHEMA_DESCRIPTION;
    }
}
