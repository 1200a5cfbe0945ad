/*
 * Defines the Objective-C schema for .m and .mm files: extra keyword characters, one constant
 * pattern for nil and YES/NO values, and a keyword list that includes "@" directives and "__"
 * qualifiers.
 */
package com.welvitro.ccollab.datamodel.highlighting;

public final class ObjectiveCSchemaInitializer extends BaseHighlightingSchemaInitializer {
    public static final String SCHEMA_GUID = "6162A0FCA6FD424C809E245F5F221985";
    public static final String SCHEMA_TITLE = "Objective-C language";
    public static final String SCHEMA_DESCRIPTION = "Schema for Objective-C language";

    public ObjectiveCSchemaInitializer() {
        addExtensions(".m", ".mm");

        // Both characters appear in keywords below, such as "@interface" and "__weak".
        setExtraKeywordCharsRawData("_@");

        // Word boundaries on both sides mean "NO" matches but "NONE" or "YESTERDAY" do not; "nil"
        // is listed here and also among the keywords.
        addConstantPattern("Objective-C style nil and yes-no values constant", "\\b(?:nil|Nil|NIL|NO|YES)\\b");

        addKeywords(
               "BOOL", "SEL", "bycopy", "byref", "id", "in", "inout", "nil", "oneway", "out", "release", "retain",
                "self", "super", "__strong", "__weak", "@catch", "@class", "@defs", "@dynamic", "@encode", "@end",
                "@finally", "@implementation", "@interface", "@private", "@property", "@protected", "@protocol",
                "@public", "@selector", "@synthesize", "@throw", "@try"
                );
    }

    @Override
    protected String getParentSchemaGuid() {
        return "33BC9E8CC45F4D4D8C90E50C1416651A";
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
