/*
 * Defines the built-in highlighting schema for C# source files. The constructor registers constant
 * patterns for numbers and for true/false/null, the .cs extension and the keyword list, and the
 * overridden getters supply the identity fields that end up in the schema record. The parent
 * schema is named only by a GUID string, the same one the Java, JavaScript and embedded PHP
 * initializers return.
 */
package com.welvitro.ccollab.datamodel.highlighting;

public final class CsSchemaInitializer extends BaseHighlightingSchemaInitializer {
    public static final String SCHEMA_GUID = "7058952343584ECDBE7AB30466A9F5BD";
    public static final String SCHEMA_TITLE = "C# language";
    public static final String SCHEMA_DESCRIPTION = "Schema for Microsoft C# language";

    public CsSchemaInitializer() {
        // The pattern starts on a digit at a word boundary and then takes any word characters and
        // dots, so "0x1F", "3.14f" and "1.0.2" each match whole.
        addConstantPattern("Numeric constant", "\\b\\d[\\w\\.]*");
        addConstantPattern("C#-style boolean and null values constant", "\\b(?:true|false|null)\\b");

        addExtensions(
                ".cs"
        );

        addKeywords(
                "if", "else", "while", "do", "for",
                "foreach", "in", "goto",
                "switch", "case", "default", "break", "continue", "return",
                "static", "throw", "try", "catch", "finally",
                "get", "set",
                "void", "sbyte", "int", "char", "float", "double",
                "bool", "String", "Object", "string", "object", "enum", "struct", "this", "super",
                "typeof", "is", "class", "interface", "abstract", "virtual", "override", "new",
                "public", "private", "protected", "internal",
                "const", "sealed", "namespace", "using",
                "#region", "#endregion", "#if", "#ifdef", "#ifndef", "#else", "#elsif", "#define", "#endif"
                );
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
