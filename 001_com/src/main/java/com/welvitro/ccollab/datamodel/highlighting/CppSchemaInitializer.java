/*
 * Defines the C++ highlighting schema on top of the base C-family one. It names that schema as its
 * parent and adds numeric and boolean/null constant patterns, the file extensions it claims and
 * its keyword list. It adds no comment or string patterns itself; the parent initializer registers
 * those.
 */
package com.welvitro.ccollab.datamodel.highlighting;

public final class CppSchemaInitializer extends BaseHighlightingSchemaInitializer
{
    public final static String SCHEMA_GUID = "33BC9E8CC45F4D4D8C90E50C1416651A";
    public final static String SCHEMA_TITLE = "C++ language";
    public final static String SCHEMA_DESCRIPTION = "Schema for C++ language";

    @Override
    protected String getParentSchemaGuid()
    {
        return BaseCSchemaInitializer.SCHEMA_GUID;
    }

    public CppSchemaInitializer()
    {
        // The numeric pattern takes a digit and any trailing word characters or dots, so "0x1F"
        // and "10UL" are each a single constant.
        addConstantPattern(C_STYLE_NUMERIC_CONSTANT_TITLE, C_STYLE_NUMERIC_CONSTANT_REG_EX);
        addConstantPattern(C_STYLE_BOOL_AND_NULL_CONSTANT_TITLE, C_STYLE_BOOL_AND_NULL_CONSTANT_REG_EX);
        addExtensions(new String[]{
                ".h", ".cp", ".cpp", ".cc", ".cxx", ".hp", ".hpp", ".hh", ".hss", ".hxx", ".i", ".inc", ".inl", ".rc", ".ss", ".ts",
        });
        // All keywords are stored as one newline-separated raw value, because the keyword raw data
        // starts blank here. Entries containing '#', such as "#include", sit alongside the parent
        // schema, which lists '#' among its extra keyword characters.
        addKeywords(new String[]{
                "if", "else", "while", "do", "for", "goto", "switch", "case", "default",
                "break", "continue", "return",
                "static", "extern", "using",
                "throw", "try", "catch", "finally",
                "void", "int", "long", "char", "float", "double", "boolean",
                "enum", "struct", "this", "base", "register",
                "volatile", "auto", "unsigned", "signed", "const", "typedef", "typeof", "sizeof",
                "class", "interface", "abstract", "virtual",
                "new", "delete",
                "public", "private", "protected",
                "namespace",
                "#if", "#ifdef", "#ifndef", "#else", "#elsif", "#endif", "#define", "#include", "#undef", "#error", "#warning",
                "#import", "defined",
        });
    }

    @Override
    protected String getSchemaGuid()
    {
        return CppSchemaInitializer.SCHEMA_GUID;
    }

    @Override
    protected String getSchemaTitle()
    {
        return CppSchemaInitializer.SCHEMA_TITLE;
    }

    @Override
    protected String getSchemaDescription()
    {
        return CppSchemaInitializer.SCHEMA_DESCRIPTION;
    }
}
