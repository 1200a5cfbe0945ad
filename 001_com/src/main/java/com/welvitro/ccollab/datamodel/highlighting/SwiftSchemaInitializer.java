/*
 * Configures the Swift highlighting schema in its constructor: C-style numbers plus Swift's
 * boolean and null literals as constants, the .swift extension and the Swift keyword list. The
 * overridden getters return this class's GUID, title and description, and getParentSchemaGuid
 * returns the base C schema's GUID. Unlike the Tcl and VHDL initializers, it adds no comment or
 * string patterns of its own.
 */
package com.welvitro.ccollab.datamodel.highlighting;

public final class SwiftSchemaInitializer extends BaseHighlightingSchemaInitializer
{
    public static final String SCHEMA_GUID = "148351E3146E407F88CC6E39BC0853CB";
    public static final String SCHEMA_TITLE = "Swift language";
    public static final String SCHEMA_DESCRIPTION = "Schema for Swift language";

    public SwiftSchemaInitializer()
    {
        addConstantPattern(C_STYLE_NUMERIC_CONSTANT_TITLE, C_STYLE_NUMERIC_CONSTANT_REG_EX);
        addConstantPattern(SWIFT_STYLE_BOOL_AND_NULL_CONSTANT_TITLE, SWIFT_STYLE_BOOL_AND_NULL_CONSTANT_REG_EX);

        addExtensions(".swift");

        // Both "self" and "Self" are listed, as two separate keyword entries.
        addKeywords(
            "associatedtype", "class", "deinit", "enum", "extension", "fileprivate", "func", "import",
            "init", "inout", "internal", "let", "open", "operator", "private", "protocol",
            "public", "rethrows", "static", "struct", "subscript", "typealias", "var", "break",
            "case", "continue", "default", "defer", "do", "else", "fallthrough", "for",
            "guard", "if", "in", "repeat", "return", "switch", "where", "while",
            "as", "catch", "is", "super", "self", "Self", "throw", "throws",
            "try"
        );
    }

    @Override
    protected String getParentSchemaGuid()
    {
        // Returns BaseCSchemaInitializer's GUID rather than this schema's own, which ties this
        // schema to the C base schema.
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
