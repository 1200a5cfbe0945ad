/*
 * Builds the highlighting schema for C source in .c files. The constructor adds numeric and
 * boolean-or-null constant patterns, one extension and the keyword list. The overrides give the
 * schema's identifier, title, description and parent schema.
 */
package com.welvitro.ccollab.datamodel.highlighting;

public final class CSchemaInitializer extends BaseHighlightingSchemaInitializer
{
    public static final String SCHEMA_GUID = "49BEA2DBBA3D496EAF1BA3718B0DBC24";
    public static final String SCHEMA_TITLE = "C language";
    public static final String SCHEMA_DESCRIPTION = "Schema for C language";

    public CSchemaInitializer()
    {
        addConstantPattern(C_STYLE_NUMERIC_CONSTANT_TITLE, C_STYLE_NUMERIC_CONSTANT_REG_EX);
        addConstantPattern(C_STYLE_BOOL_AND_NULL_CONSTANT_TITLE, C_STYLE_BOOL_AND_NULL_CONSTANT_REG_EX);

        addExtensions(".c");

        // Preprocessor directives such as "#include" and "#define" are listed as keywords
        // alongside the reserved words.
        addKeywords(
            "auto", "break", "case", "char", "const", "continue", "default", "do",
            "double", "else", "enum", "extern", "float", "for", "goto", "if",
            "inline", "int", "long", "register", "restrict", "return", "short", "signed",
            "sizeof", "static", "struct", "switch", "typedef", "union", "unsigned", "void",
            "volatile", "while", "#include", "#define", "#undef", "#if", "#ifdef", "#ifndef",
            "#else", "#elif", "#endif", "#pragma"
        );
    }

    @Override
    protected String getParentSchemaGuid()
    {
        // Names the base C schema as parent; this class adds no comment or string patterns of its
        // own.
        return BaseCSchemaInitializer.SCHEMA_GUID;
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
