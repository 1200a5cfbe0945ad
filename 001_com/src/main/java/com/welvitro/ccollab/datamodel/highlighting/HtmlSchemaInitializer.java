/*
 * Defines the HTML schema, which adds only three file extensions and otherwise relies on the base
 * class and its parent schema.
 */
package com.welvitro.ccollab.datamodel.highlighting;

public final class HtmlSchemaInitializer extends BaseHighlightingSchemaInitializer {
    public static final String SCHEMA_GUID = "6B1FE0D149D14FABAAD946B61424E6A8";
    public static final String SCHEMA_TITLE = "HTML";
    public static final String SCHEMA_DESCRIPTION = "Schema for HyperText Markup Language (HTML)";

    public HtmlSchemaInitializer() {
        addExtensions(".html", ".htm", ".shtml");
    }

    @Override
    protected String getParentSchemaGuid() {
        // The parent is named by a GUID string not defined in this file;
        // JspScriptSchemaInitializer in turn uses this class's SCHEMA_GUID as its parent.
        return "FC71AA863FE940CFB5E7C63F5E550AB4";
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
