/*
 * Defines the XML highlighting schema, which registers only file extensions and adds no patterns
 * of its own. Instead, getParentSchemaGuid names the SGML schema, and the other getters return the
 * fixed GUID, title and description.
 */
package com.welvitro.ccollab.datamodel.highlighting;

public final class XmlSchemaInitializer extends BaseHighlightingSchemaInitializer
{
    public static final String SCHEMA_GUID = "1E89FCDDAB07450BB30DB1E271625D05";
    public static final String SCHEMA_TITLE = "XML";
    public static final String SCHEMA_DESCRIPTION = "Schema for Extensible Markup Language (XML)";
    
    public XmlSchemaInitializer()
    {
        // Several project and configuration formats, such as `.csproj`, `.config` and
        // `.classpath`, are treated as XML here.
        addExtensions( 
            new String[]{ 
                ".xml", ".xaml", ".xsl", ".xlt", ".xhtml", 
                ".config", ".resources", ".csproj", ".vsproj", ".aspx", ".resx",
                ".classpath", ".project",  ".dti", ".eix", ".eti", ".etx", ".gx", ".pcf",
                ".tix", ".tti", ".ttx"
            } 
        );
    }
    
    protected String getParentSchemaGuid()
    {
        return SgmlSchemaInitializer.SCHEMA_GUID;
    }

    protected String getSchemaGuid()
    {
        return SCHEMA_GUID;
    }
    
    protected String getSchemaTitle()
    {
        return SCHEMA_TITLE;
    }
    
    protected String getSchemaDescription()
    {
        return SCHEMA_DESCRIPTION;
    }
}
