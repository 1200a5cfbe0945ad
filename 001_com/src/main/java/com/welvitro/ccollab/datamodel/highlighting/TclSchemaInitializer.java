/*
 * Sets up the Tcl highlighting schema in its constructor: hash-started line comments,
 * double-quoted strings, C-style numbers, the .tcl and .tk extensions, and a keyword list. Unlike
 * the Swift, TypeScript and Verilog initializers, it does not override getParentSchemaGuid, so it
 * keeps whatever the base class returns.
 */
package com.welvitro.ccollab.datamodel.highlighting;

public final class TclSchemaInitializer extends BaseHighlightingSchemaInitializer
{
    public static final String SCHEMA_GUID = "CD7E89962E7448FC806E9553854580AD";
    public static final String SCHEMA_TITLE = "Tcl language";
    public static final String SCHEMA_DESCRIPTION = "Schema for Tcl language";

    public TclSchemaInitializer()
    {
        addCommentPattern(HASH_SINGLE_LINE_COMMENT_TITLE, HASH_SINGLE_LINE_COMMENT_REG_EX);
        addStringPattern(C_STYLE_DOUBLE_QUOTES_STRING_TITLE, C_STYLE_DOUBLE_QUOTES_STRING_REG_EX);
        addConstantPattern(C_STYLE_NUMERIC_CONSTANT_TITLE, C_STYLE_NUMERIC_CONSTANT_REG_EX);

        addExtensions(".tcl", ".tk");

        // The list mixes control words with built-in command names such as puts, lsort and regexp,
        // so those commands are registered as keywords too.
        addKeywords(
            "after", "append", "array", "break", "catch", "continue", "else", "elseif",
            "error", "eval", "expr", "for", "foreach", "format", "global", "if",
            "incr", "info", "lappend", "lindex", "list", "llength", "lrange", "lsort",
            "namespace", "proc", "puts", "regexp", "regsub", "return", "set", "source",
            "split", "string", "switch", "then", "unset", "upvar", "variable", "while"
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
