/*
 * Defines the ASP.NET highlighting schema. The base class constructor has already stored this
 * schema's key, title, description and the parent and inner schema keys from the overrides below.
 * This constructor then adds the .asp and .aspx extensions and one inner pattern that marks
 * server-side blocks in a page.
 */
package com.welvitro.ccollab.datamodel.highlighting;

import java.util.regex.Pattern;

public final class AspxSchemaInitializer extends BaseHighlightingSchemaInitializer
{
    public final static String SCHEMA_GUID = "CD9C5D83D2F1439EBA7DA6FC3BBF05E3";
    public final static String SCHEMA_TITLE = "ASP.NET language";
    public final static String SCHEMA_DESCRIPTION = "Schema for Active Server Pages for .NET (ASP.NET)";

    @Override
    protected String getParentSchemaGuid()
    {
        return "6B1FE0D149D14FABAAD946B61424E6A8";
    }

    @Override
    protected String getInnerSchemaGuid()
    {
        return "7058952343584ECDBE7AB30466A9F5BD";
    }

    public AspxSchemaInitializer()
    {
        addExtensions(new String[]{
                ".asp", ".aspx",
        });
        // DOTALL lets a block span lines, and the lazy group stops at the first closing tag, so
        // "<%= a %> x <% b %>" gives two matches with " a " and " b " as group 1.
        addInnerPattern("ASP.NET Tags", "<\\%=?(.*?)\\%>", Pattern.DOTALL | Pattern.MULTILINE);
    }

    @Override
    protected String getSchemaGuid()
    {
        return AspxSchemaInitializer.SCHEMA_GUID;
    }

    @Override
    protected String getSchemaTitle()
    {
        return AspxSchemaInitializer.SCHEMA_TITLE;
    }

    @Override
    protected String getSchemaDescription()
    {
        return AspxSchemaInitializer.SCHEMA_DESCRIPTION;
    }
}
