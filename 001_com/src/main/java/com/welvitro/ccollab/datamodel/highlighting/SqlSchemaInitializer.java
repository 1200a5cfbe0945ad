/*
 * Builds the highlighting schema for SQL in .sql and .ddl files. The constructor registers block
 * and double-dash comments, a single-quoted string pattern, numeric and null constants and the
 * keyword list. The overrides give the schema's identifier, title and description and mark it not
 * case-sensitive.
 */
package com.welvitro.ccollab.datamodel.highlighting;

import java.util.regex.Pattern;

public final class SqlSchemaInitializer extends BaseHighlightingSchemaInitializer
{
    public static final String SCHEMA_GUID = "D0042FF8470F411C9491AACB0B383478";
    public static final String SCHEMA_TITLE = "SQL language";
    public static final String SCHEMA_DESCRIPTION = "Schema for SQL language";

    public SqlSchemaInitializer()
    {
        addCommentPattern(MULTI_LINE_COMMENT_TITLE, MULTI_LINE_COMMENT_REG_EX, MULTI_LINE_COMMENT_REG_EX_FLAGS);
        addCommentPattern(DOUBLE_DASH_SINGLE_LINE_COMMENT_TITLE, DOUBLE_DASH_SINGLE_LINE_COMMENT_REG_EX);
        // A doubled quote stays inside the literal, so 'it''s' matches whole; [^'] also matches
        // newlines, which lets a literal span lines.
        addStringPattern(C_STYLE_SINGLE_QUOTES_STRING_TITLE, "'(?:[^']|'')*'");
        addConstantPattern(C_STYLE_NUMERIC_CONSTANT_TITLE, C_STYLE_NUMERIC_CONSTANT_REG_EX);
        // CASE_INSENSITIVE lets NULL and Null match as well, and the word boundaries skip a name
        // such as nullable.
        addConstantPattern("SQL null value constant", "\\bnull\\b", Pattern.CASE_INSENSITIVE);

        addExtensions(".sql", ".ddl");

        // Keywords, including data types such as varchar and timestamp, are written in lower case.
        addKeywords(
            "select", "from", "where", "and", "or", "not", "in", "is",
            "like", "between", "insert", "into", "values", "update", "set", "delete",
            "create", "alter", "drop", "table", "view", "index", "primary", "key",
            "foreign", "references", "unique", "constraint", "join", "inner", "outer", "left",
            "right", "full", "on", "as", "group", "by", "order", "having",
            "distinct", "union", "all", "exists", "case", "when", "then", "else",
            "end", "begin", "commit", "rollback", "transaction", "grant", "revoke", "procedure",
            "function", "trigger", "declare", "return", "varchar", "char", "integer", "int",
            "bigint", "decimal", "numeric", "date", "timestamp"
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
