/*
 * Builds the highlighting schema for Delphi in .pas, .dpr and .dpk files. The constructor
 * registers curly-brace, bracket-star and single-line comment patterns, a single-quoted string
 * pattern, numeric and boolean-or-nil constants and the keyword list. The overrides give the
 * schema's identifier, title and description and mark it not case-sensitive.
 */
package com.welvitro.ccollab.datamodel.highlighting;

import java.util.regex.Pattern;

public final class DelphiSchemaInitializer extends BaseHighlightingSchemaInitializer
{
    public static final String SCHEMA_GUID = "D5620243D61848729A644AC61D4D5B3C";
    public static final String SCHEMA_TITLE = "Delphi language";
    public static final String SCHEMA_DESCRIPTION = "Schema for Delphi language";

    public DelphiSchemaInitializer()
    {
        // The two block-comment patterns get Pattern.MULTILINE, under which ^ and $ match at each
        // line break; the single-line pattern is added without flags.
        addCommentPattern(MULTI_LINE_CURLY_BRACKET_COMMENT_TITLE, MULTI_LINE_CURLY_BRACKET_COMMENT_REG_EX, Pattern.MULTILINE);
        addCommentPattern(MULTI_LINE_BRACKET_STAR_COMMENT_TITLE, MULTI_LINE_BRACKET_STAR_COMMENT_REG_EX, Pattern.MULTILINE);
        addCommentPattern(SINGLE_LINE_COMMENT_TITLE, SINGLE_LINE_COMMENT_REG_EX);
        // The string pattern allows neither a quote nor a newline inside, so a doubled quote
        // splits a literal: 'it''s' matches as 'it' and then 's'.
        addStringPattern(C_STYLE_SINGLE_QUOTES_STRING_TITLE, "'[^'\\n]*'");
        addConstantPattern(C_STYLE_NUMERIC_CONSTANT_TITLE, C_STYLE_NUMERIC_CONSTANT_REG_EX);
        addConstantPattern(DELPHI_STYLE_BOOL_AND_NULL_CONSTANT_TITLE, DELPHI_STYLE_BOOL_AND_NULL_CONSTANT_REG_EX);

        addExtensions(".pas", ".dpr", ".dpk");

        addKeywords(
            "and", "array", "as", "asm", "begin", "case", "class", "const",
            "constructor", "destructor", "div", "do", "downto", "else", "end", "except",
            "exports", "file", "finalization", "finally", "for", "function", "goto", "if",
            "implementation", "in", "inherited", "initialization", "inline", "interface", "is", "label",
            "library", "mod", "nil", "not", "object", "of", "or", "out",
            "packed", "procedure", "program", "property", "raise", "record", "repeat", "set",
            "shl", "shr", "string", "then", "to", "try", "type", "unit",
            "until", "uses", "var", "while", "with", "xor", "private", "protected",
            "public", "published", "override", "virtual"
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
