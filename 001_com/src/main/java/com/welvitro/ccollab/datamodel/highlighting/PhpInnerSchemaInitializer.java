/*
 * Defines the schema for PHP code embedded in other markup: constants for numbers and
 * case-insensitive booleans, its own multi-line string patterns, "$" variables, open and close tag
 * patterns, and PHP keywords.
 */
package com.welvitro.ccollab.datamodel.highlighting;

import java.util.regex.Pattern;

public final class PhpInnerSchemaInitializer extends BaseHighlightingSchemaInitializer {
    public static final String SCHEMA_GUID = "2097B09A8A5A42E3A3B528C4B45A6B72";
    public static final String SCHEMA_TITLE = "PHP Language Embedded Schema";
    public static final String SCHEMA_DESCRIPTION = "Schema for embedded PHP Markup";

    public PhpInnerSchemaInitializer() {
        addConstantPattern("Numeric constant", "\\b\\d[\\w\\.]*");
        // CASE_INSENSITIVE lets "TRUE" and "False" match as well.
        addConstantPattern("Boolean values constant", "\\btrue\\b|\\bfalse\\b", Pattern.CASE_INSENSITIVE);

        // Sets the override flag for string patterns, which HighlightingDatabaseInitializer writes
        // into the schema record alongside the two string patterns added next.
        getSchemaData().setOverrideStringPatterns(true);

        addStringPattern("Double quotes multi-line string", BaseHighlightingSchemaInitializer.C_STYLE_DOUBLE_QUOTES_MULTI_LINE_STRING_REG_EX);
        addStringPattern("Single quotes multi-line string", BaseHighlightingSchemaInitializer.C_STYLE_SINGLE_QUOTES_MULTI_LINE_STRING_REG_EX);

        // "$count" matches as a whole; a lone "$" does not, since \w+ needs at least one
        // character.
        addFunctionalPattern("PHP variable", "\\$\\w+");

        // Group 1 captures "?php" in "<?php", "?=" in "<?=" and "?" in "<?"; the close-tag pattern
        // below captures the "?" of "?>".
        addKeywordPattern("PHP open tag", "<(\\?(?:php)?=?)");

        addKeywordPattern("PHP close tag", "(\\?)>");

        addKeywords(
                "if", "else", "while", "do", "for",
                "goto", "switch", "case", "default", "break", "continue", "return",
                "static", "foreach", "as", "global", "function", "var", "defined", "include",
                "throw", "try", "catch", "finally",
                "void", "int", "char", "float", "double",
                "boolean", "String", "Object", "this", "super", "typeof",
                "class", "interface", "abstract", "virtual", "implements", "extends",
                "public", "private", "protected", "package", "final", "import",
                "array", "count", "print", "strlen", "require", "require_once", "isset", "const");
    }

    @Override
    protected String getParentSchemaGuid() {
        return "6D1BB76A898545F59A6864854D132652";
    }

    @Override
    protected String getSchemaGuid() {
        return SCHEMA_GUID;
    }

    @Override
    protected String getSchemaTitle() {
        return SCHEMA_TITLE;
    }

    @Override
    protected String getSchemaDescription() {
        return SCHEMA_DESCRIPTION;
    }
}
