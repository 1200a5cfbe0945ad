/*
 * Builds the TypeScript highlighting schema. It registers C-style numbers and TypeScript's boolean
 * and null literals as constants, the .ts and .tsx extensions, and a keyword list covering the
 * reserved words plus TypeScript's type and modifier words. getParentSchemaGuid returns the base C
 * schema's GUID, and the other getters return this class's constants.
 */
package com.welvitro.ccollab.datamodel.highlighting;

public final class TypescriptSchemaInitializer extends BaseHighlightingSchemaInitializer
{
    public static final String SCHEMA_GUID = "89D41CB98574494FB36830DAC4E03353";
    public static final String SCHEMA_TITLE = "TypeScript language";
    public static final String SCHEMA_DESCRIPTION = "Schema for TypeScript language";

    public TypescriptSchemaInitializer()
    {
        addConstantPattern(C_STYLE_NUMERIC_CONSTANT_TITLE, C_STYLE_NUMERIC_CONSTANT_REG_EX);
        addConstantPattern(TYPESCRIPT_STYLE_BOOL_AND_NULL_CONSTANT_TITLE, TYPESCRIPT_STYLE_BOOL_AND_NULL_CONSTANT_REG_EX);

        addExtensions(".ts", ".tsx");

        // Besides the reserved words, the list holds contextual words such as get, set, of, from
        // and type, and the type names number, string, boolean and any. These are registered
        // exactly like the reserved words, and "undefined" is a keyword here rather than a
        // constant.
        addKeywords(
            "break", "case", "catch", "class", "const", "continue", "debugger", "default",
            "delete", "do", "else", "enum", "export", "extends", "finally", "for",
            "function", "if", "import", "in", "instanceof", "new", "return", "super",
            "switch", "this", "throw", "try", "typeof", "var", "void", "while",
            "with", "implements", "interface", "let", "package", "private", "protected", "public",
            "static", "yield", "any", "boolean", "constructor", "declare", "get", "module",
            "require", "number", "set", "string", "symbol", "type", "from", "of",
            "async", "await", "abstract", "readonly", "namespace", "keyof", "as", "undefined"
        );
    }

    @Override
    protected String getParentSchemaGuid()
    {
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
