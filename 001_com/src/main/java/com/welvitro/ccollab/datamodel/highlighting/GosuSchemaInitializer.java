/*
 * Defines the Gosu schema with six file extensions and Gosu-specific keywords; unlike the C# and
 * Java initializers, it adds no constant patterns of its own.
 */
package com.welvitro.ccollab.datamodel.highlighting;

public final class GosuSchemaInitializer extends BaseHighlightingSchemaInitializer {
    public static final String SCHEMA_GUID = "57492862AFB443429E306401E2F9BF11";
    public static final String SCHEMA_TITLE = "Gosu language";
    public static final String SCHEMA_DESCRIPTION = "Schema for Gosu language";

    public GosuSchemaInitializer() {
        addExtensions(
                ".gr", ".grs", ".gs", ".gsp", ".gst", ".gsx"
        );

        addKeywords(
            "and", "classpath", "construct", "delegate", "enhancement", "function", "get", "in", "not",
            "override", "params", "property", "print", "set", "typeis", "typeof", "uses", "using", "var", "vararg"
        );
    }

    @Override
    protected String getParentSchemaGuid() {
        // Returns the Java schema's GUID as the parent, so the stored record links Gosu to the
        // Java schema rather than repeating Java's keywords here.
        return JavaSchemaInitializer.SCHEMA_GUID;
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
