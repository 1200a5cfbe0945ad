/*
 * Defines the JSP schema as HTML content with embedded script regions: HTML is the parent schema,
 * Java is the inner schema, and one inner pattern marks the embedded regions.
 */
package com.welvitro.ccollab.datamodel.highlighting;

import java.util.regex.Pattern;

public final class JspScriptSchemaInitializer extends BaseHighlightingSchemaInitializer {
    public static final String SCHEMA_GUID = "0394288E03E94C9FAD09F5FF8A606078";
    public static final String SCHEMA_TITLE = "JavaServer Pages (JSP) language";
    public static final String SCHEMA_DESCRIPTION = "Schema for JavaServer Pages language";

    public JspScriptSchemaInitializer() {
        addExtensions(".jsp", ".jsi");
        // DOTALL lets the reluctant group span line breaks and stop at the first "%>", so "<%= x\n
        // %>" captures " x\n ". The optional "=" keeps the equals sign out of the group.
        addInnerPattern("JSP Tags", "<\\%=?(.*?)\\%>", Pattern.DOTALL | Pattern.MULTILINE);
    }

    @Override
    protected String getParentSchemaGuid() {
        return HtmlSchemaInitializer.SCHEMA_GUID;
    }

    @Override
    protected String getInnerSchemaGuid() {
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
