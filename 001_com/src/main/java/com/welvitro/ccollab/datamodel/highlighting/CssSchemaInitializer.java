/*
 * Defines the built-in CSS schema from two file extensions and three regular expressions: one for
 * selectors, and two that both read the "name: value;" declaration shape.
 */
package com.welvitro.ccollab.datamodel.highlighting;

public final class CssSchemaInitializer extends BaseHighlightingSchemaInitializer {
    public static final String SCHEMA_GUID = "0298C1D02E1E4A5EB028D502DCD1AF87";
    public static final String SCHEMA_TITLE = "CSS";
    public static final String SCHEMA_DESCRIPTION = "Schema for Cascading Stylesheet language";

    public CssSchemaInitializer() {
        addExtensions(".css", ".css2");

        // Group 1 takes the run before an opening brace, so "a:hover, .nav {" captures "a:hover,
        // .nav ". In "color: red;" the declaration pattern's group captures "color" and the
        // constant pattern's group captures "red".
        addKeywordPattern("CSS selector", "([#\\w\\.,\\s:-]+)\\{");
        addFunctionalPattern("CSS declaration", "\\b([\\w-]+)\\s*:\\s*.+?;");
        addConstantPattern("CSS constant", "\\b[\\w-]+\\s*:\\s*(.+?);");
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
