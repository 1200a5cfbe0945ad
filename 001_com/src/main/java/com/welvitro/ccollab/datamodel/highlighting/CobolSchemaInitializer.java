/*
 * Builds the highlighting schema for COBOL in .cbl, .cob and .cpy files. The constructor registers
 * three comment patterns, single- and double-quoted strings, numeric constants and upper-case
 * keywords. The overrides give the schema's identifier, title and description and mark it not
 * case-sensitive.
 */
package com.welvitro.ccollab.datamodel.highlighting;

import java.util.regex.Pattern;

public final class CobolSchemaInitializer extends BaseHighlightingSchemaInitializer
{
    public static final String SCHEMA_GUID = "80010C86280D48209AB646B550951BB0";
    public static final String SCHEMA_TITLE = "COBOL language";
    public static final String SCHEMA_DESCRIPTION = "Schema for COBOL language";

    public CobolSchemaInitializer()
    {
        // Pattern.MULTILINE makes ^ and $ in the line and entry comment patterns match at each
        // line break, not only at the ends of the whole text; the newer-style comment pattern gets
        // no flag.
        addCommentPattern(COBOL_COMMENT_LINE_TITLE, COBOL_COMMENT_LINE_REG_EX, Pattern.MULTILINE);
        addCommentPattern(COBOL_COMMENT_ENTRY_TITLE, COBOL_COMMENT_ENTRY_REG_EX, Pattern.MULTILINE);
        addCommentPattern(COBOL_COMMENT_NEW_STYLE_TITLE, COBOL_COMMENT_NEW_STYLE_REG_EX);
        addStringPattern(C_STYLE_DOUBLE_QUOTES_STRING_TITLE, C_STYLE_DOUBLE_QUOTES_STRING_REG_EX);
        addStringPattern(C_STYLE_SINGLE_QUOTES_STRING_TITLE, C_STYLE_SINGLE_QUOTES_STRING_REG_EX);
        addConstantPattern(COBOL_STYLE_NUMERIC_CONSTANT_TITLE, COBOL_STYLE_NUMERIC_CONSTANT_REG_EX);

        addExtensions(".cbl", ".cob", ".cpy");

        // Keywords are written in upper case only, including hyphenated words such as END-IF and
        // WORKING-STORAGE.
        addKeywords(
            "ACCEPT", "ADD", "CALL", "CANCEL", "CLOSE", "COMPUTE", "CONTINUE", "COPY",
            "DATA", "DELETE", "DISPLAY", "DIVIDE", "DIVISION", "ELSE", "END-IF", "END-PERFORM",
            "ENVIRONMENT", "EVALUATE", "EXIT", "FD", "FILE", "GO", "GOBACK", "IDENTIFICATION",
            "IF", "INITIALIZE", "INSPECT", "MOVE", "MULTIPLY", "OPEN", "PERFORM", "PIC",
            "PICTURE", "PROCEDURE", "PROGRAM-ID", "READ", "RETURN", "REWRITE", "SECTION", "SET",
            "STOP", "STRING", "SUBTRACT", "THEN", "UNTIL", "USING", "VALUE", "VARYING",
            "WHEN", "WORKING-STORAGE", "WRITE"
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
