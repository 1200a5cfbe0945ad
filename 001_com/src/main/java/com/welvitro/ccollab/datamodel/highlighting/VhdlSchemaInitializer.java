/*
 * Sets up the VHDL highlighting schema: double-dash line comments, double-quoted strings,
 * Ada-style numbers, boolean constants, the .vhd and .vhdl extensions, and the VHDL reserved
 * words. It keeps the base class's getParentSchemaGuid and is the only initializer here that
 * overrides getIsCaseSensitive.
 */
package com.welvitro.ccollab.datamodel.highlighting;

public final class VhdlSchemaInitializer extends BaseHighlightingSchemaInitializer
{
    public static final String SCHEMA_GUID = "DEDBC1B1826C4D108DF560EE353AF256";
    public static final String SCHEMA_TITLE = "VHDL language";
    public static final String SCHEMA_DESCRIPTION = "Schema for VHDL language";

    public VhdlSchemaInitializer()
    {
        addCommentPattern(DOUBLE_DASH_SINGLE_LINE_COMMENT_TITLE, DOUBLE_DASH_SINGLE_LINE_COMMENT_REG_EX);
        addStringPattern(C_STYLE_DOUBLE_QUOTES_STRING_TITLE, C_STYLE_DOUBLE_QUOTES_STRING_REG_EX);
        // VHDL numeric literals take the Ada form, such as 16#FF# or 1_000, which is why the
        // Ada-style pattern is used here instead of the C-style one the other schemas register.
        addConstantPattern(ADA_STYLE_NUMERIC_CONSTANT_TITLE, ADA_STYLE_NUMERIC_CONSTANT_REG_EX);
        addConstantPattern(BOOLEAN_CONSTANT_TITLE, BOOLEAN_CONSTANT_REG_EX);

        addExtensions(".vhd", ".vhdl");

        addKeywords(
            "abs", "access", "after", "alias", "all", "and", "architecture", "array",
            "assert", "attribute", "begin", "block", "body", "buffer", "bus", "case",
            "component", "configuration", "constant", "downto", "else", "elsif", "end", "entity",
            "exit", "file", "for", "function", "generate", "generic", "if", "in",
            "inout", "is", "library", "loop", "map", "mod", "nand", "next",
            "nor", "not", "null", "of", "on", "open", "or", "others",
            "out", "package", "port", "procedure", "process", "range", "record", "rem",
            "report", "return", "select", "severity", "signal", "subtype", "then", "to",
            "type", "until", "use", "variable", "wait", "when", "while", "with",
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
