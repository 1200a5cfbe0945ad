/*
 * Builds the highlighting schema for Ada. The constructor registers comment, string and constant
 * patterns, the file extensions and the keyword list through base-class calls. The overrides give
 * the schema's fixed identifier, title and description and report it as not case-sensitive.
 */
package com.welvitro.ccollab.datamodel.highlighting;

public final class AdaSchemaInitializer extends BaseHighlightingSchemaInitializer
{
    /**
     * Hex string returned by getSchemaGuid; because it is public, other code can refer to this
     * schema without creating it.
     */
    public static final String SCHEMA_GUID = "A1DB6E9DF6714348A25050E49CE07D08";
    public static final String SCHEMA_TITLE = "Ada language";
    public static final String SCHEMA_DESCRIPTION = "Schema for Ada language";

    public AdaSchemaInitializer()
    {
        addCommentPattern(DOUBLE_DASH_SINGLE_LINE_COMMENT_TITLE, DOUBLE_DASH_SINGLE_LINE_COMMENT_REG_EX);
        addStringPattern(C_STYLE_DOUBLE_QUOTES_STRING_TITLE, C_STYLE_DOUBLE_QUOTES_STRING_REG_EX);
        // The based-numeral pattern is added before the plain numeric one, and the
        // boolean-and-null constants come after both.
        addConstantPattern(ADA_STYLE_NUMERIC_CONSTANT_WITH_BASE_TITLE, ADA_STYLE_NUMERIC_CONSTANT_WITH_BASE_REG_EX);
        addConstantPattern(ADA_STYLE_NUMERIC_CONSTANT_TITLE, ADA_STYLE_NUMERIC_CONSTANT_REG_EX);
        addConstantPattern(ADA_STYLE_BOOL_AND_NULL_CONSTANT_TITLE, ADA_STYLE_BOOL_AND_NULL_CONSTANT_REG_EX);

        addExtensions(".ada", ".adb", ".ads");

        // Keywords are given in lower case only; the schema is reported as not case-sensitive
        // below.
        addKeywords(
            "abort", "abs", "abstract", "accept", "access", "aliased", "all", "and",
            "array", "at", "begin", "body", "case", "constant", "declare", "delay",
            "delta", "digits", "do", "else", "elsif", "end", "entry", "exception",
            "exit", "for", "function", "generic", "goto", "if", "in", "interface",
            "is", "limited", "loop", "mod", "new", "not", "null", "of",
            "or", "others", "out", "overriding", "package", "pragma", "private", "procedure",
            "protected", "raise", "range", "record", "rem", "renames", "requeue", "return",
            "reverse", "select", "separate", "some", "subtype", "synchronized", "tagged", "task",
            "terminate", "then", "type", "until", "use", "when", "while", "with",
            "xor"
        );
    }

    @Override
    protected boolean getIsCaseSensitive()
    {
        return false;
    }

    @Override
    protected String getSchemaGuid()
    {
        return SCHEMA_GUID;
    }

    @Override
    protected String getSchemaTitle()
    {
        return SCHEMA_TITLE;
    }

    @Override
    protected String getSchemaDescription()
    {
        return SCHEMA_DESCRIPTION;
    }
}
