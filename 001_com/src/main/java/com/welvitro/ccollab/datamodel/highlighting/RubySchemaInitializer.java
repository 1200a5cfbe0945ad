/*
 * Builds the highlighting schema for Ruby in .rb, .rake and .gemspec files. The constructor
 * registers hash and =begin...=end comments, both quoted string styles, numeric and true/false/nil
 * constants and the keyword list. The overrides give the schema's identifier, title and
 * description.
 */
package com.welvitro.ccollab.datamodel.highlighting;

import java.util.regex.Pattern;

public final class RubySchemaInitializer extends BaseHighlightingSchemaInitializer
{
    public static final String SCHEMA_GUID = "86D556548F104F1495FBFA9E3A61F207";
    public static final String SCHEMA_TITLE = "Ruby language";
    public static final String SCHEMA_DESCRIPTION = "Schema for Ruby language";

    public RubySchemaInitializer()
    {
        addCommentPattern(HASH_SINGLE_LINE_COMMENT_TITLE, HASH_SINGLE_LINE_COMMENT_REG_EX);
        // Pattern.MULTILINE anchors each ^ at a line start and DOTALL lets .*? cross newlines, so
        // the lazy match runs from a line beginning =begin to the nearest later line beginning
        // =end.
        addCommentPattern("=begin...=end Multi-line comments", "^=begin.*?^=end", Pattern.MULTILINE | Pattern.DOTALL);
        addStringPattern(C_STYLE_DOUBLE_QUOTES_STRING_TITLE, C_STYLE_DOUBLE_QUOTES_STRING_REG_EX);
        addStringPattern(C_STYLE_SINGLE_QUOTES_STRING_TITLE, C_STYLE_SINGLE_QUOTES_STRING_REG_EX);
        addConstantPattern(C_STYLE_NUMERIC_CONSTANT_TITLE, C_STYLE_NUMERIC_CONSTANT_REG_EX);
        // The word boundaries keep a name such as nilable from matching.
        addConstantPattern("Ruby-style boolean and nil values constant", "\\b(?:true|false|nil)\\b");

        addExtensions(".rb", ".rake", ".gemspec");

        addKeywords(
            "alias", "and", "begin", "break", "case", "class", "def", "defined?",
            "do", "else", "elsif", "end", "ensure", "for", "if", "in",
            "module", "next", "not", "or", "redo", "rescue", "retry", "return",
            "self", "super", "then", "undef", "unless", "until", "when", "while",
            "yield", "require", "include", "extend", "attr_accessor", "attr_reader", "attr_writer"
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
