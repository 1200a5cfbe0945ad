/*
 * Builds the highlighting schema for Perl in .pl, .pm and .t files. The constructor registers hash
 * comments, double- and single-quoted strings, numeric constants and the keyword list. The
 * overrides give the schema's identifier, title and description.
 */
package com.welvitro.ccollab.datamodel.highlighting;

public final class PerlSchemaInitializer extends BaseHighlightingSchemaInitializer
{
    public static final String SCHEMA_GUID = "76AA2EED65584974A925EA329EF81F28";
    public static final String SCHEMA_TITLE = "Perl language";
    public static final String SCHEMA_DESCRIPTION = "Schema for Perl language";

    public PerlSchemaInitializer()
    {
        addCommentPattern(HASH_SINGLE_LINE_COMMENT_TITLE, HASH_SINGLE_LINE_COMMENT_REG_EX);
        addStringPattern(C_STYLE_DOUBLE_QUOTES_STRING_TITLE, C_STYLE_DOUBLE_QUOTES_STRING_REG_EX);
        addStringPattern(C_STYLE_SINGLE_QUOTES_STRING_TITLE, C_STYLE_SINGLE_QUOTES_STRING_REG_EX);
        addConstantPattern(C_STYLE_NUMERIC_CONSTANT_TITLE, C_STYLE_NUMERIC_CONSTANT_REG_EX);

        addExtensions(".pl", ".pm", ".t");

        // Besides control words, the list holds string comparison operators such as eq and cmp and
        // built-ins such as print and die; BEGIN and END are the only upper-case entries.
        addKeywords(
            "if", "elsif", "else", "unless", "while", "until", "for", "foreach",
            "do", "last", "next", "redo", "return", "sub", "my", "our",
            "local", "use", "no", "require", "package", "BEGIN", "END", "and",
            "or", "not", "eq", "ne", "lt", "gt", "le", "ge",
            "cmp", "print", "defined", "undef", "wantarray", "die", "eval"
        );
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
