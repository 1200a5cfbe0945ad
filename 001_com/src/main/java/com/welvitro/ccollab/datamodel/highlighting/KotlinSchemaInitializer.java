/*
 * Builds the highlighting schema for Kotlin in .kt and .kts files. The constructor registers
 * numeric and boolean-or-null constant patterns and the keyword list. The overrides give the
 * schema's identifier, title and description, and name the base C schema as its parent.
 */
package com.welvitro.ccollab.datamodel.highlighting;

public final class KotlinSchemaInitializer extends BaseHighlightingSchemaInitializer
{
    public static final String SCHEMA_GUID = "4500F16272674837B21BFA54B569231F";
    public static final String SCHEMA_TITLE = "Kotlin language";
    public static final String SCHEMA_DESCRIPTION = "Schema for Kotlin language";

    public KotlinSchemaInitializer()
    {
        addConstantPattern(C_STYLE_NUMERIC_CONSTANT_TITLE, C_STYLE_NUMERIC_CONSTANT_REG_EX);
        addConstantPattern(KOTLIN_STYLE_BOOL_AND_NULL_CONSTANT_TITLE, KOTLIN_STYLE_BOOL_AND_NULL_CONSTANT_REG_EX);

        addExtensions(".kt", ".kts");

        // Hard keywords come first, then soft keywords such as by and get, then modifiers such as
        // open and suspend, all in one list.
        addKeywords(
            "as", "break", "class", "continue", "do", "else", "for", "fun",
            "if", "in", "interface", "is", "object", "package", "return", "super",
            "this", "throw", "try", "typealias", "typeof", "val", "var", "when",
            "while", "by", "catch", "constructor", "delegate", "dynamic", "field", "file",
            "finally", "get", "import", "init", "param", "property", "receiver", "set",
            "setparam", "where", "actual", "abstract", "annotation", "companion", "const", "crossinline",
            "data", "enum", "expect", "external", "final", "infix", "inline", "inner",
            "internal", "lateinit", "noinline", "open", "operator", "out", "override", "private",
            "protected", "public", "reified", "sealed", "suspend", "tailrec", "vararg"
        );
    }

    @Override
    protected String getParentSchemaGuid()
    {
        // Same parent as CSchemaInitializer; like that class, this one registers no comment or
        // string patterns itself.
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
