/*
 * Defines the SGML highlighting schema, which the XML schema names as its parent. The constructor
 * registers comment, attribute-name, attribute-value and tag patterns plus the `.sgml` extension,
 * and the getters return the fixed GUID, title and description.
 */
package com.welvitro.ccollab.datamodel.highlighting;

import java.util.regex.Pattern;

public final class SgmlSchemaInitializer extends BaseHighlightingSchemaInitializer
{
    public static final String SCHEMA_GUID = "FC71AA863FE940CFB5E7C63F5E550AB4";
    public static final String SCHEMA_TITLE = "SGML";
    public static final String SCHEMA_DESCRIPTION = 
        "Schema for Standard Generalized Markup language (SGML) and any SGML-based language";
    
    public SgmlSchemaInitializer()
    {
        // Because the match is lazy, a comment ends at the first `-->`, and DOTALL lets it span
        // lines.
        addCommentPattern( "Multi-line comment", "<!--.*?-->", Pattern.MULTILINE | Pattern.DOTALL );
        addCommentPattern( "DOCTYPE multi-line tag", "<!DOCTYPE.*?>", Pattern.MULTILINE | Pattern.DOTALL );
        
        // attribute names: double-quoted, single-quoted, then unquoted values
        addFunctionalPattern( 
            "SGML attributes", 
            "\\b([\\w\\.:-]+)\\s*=\\s*\".*?\"[^<>]*>", 
            Pattern.MULTILINE | Pattern.DOTALL 
        );         
        // Group 1 holds the attribute name. The trailing `[^<>]*>` requires a `>` before any other
        // `<`, so in `<a title='x' id=y>` this finds `title`, while `title='x'` with no later `>`
        // does not match.
        addFunctionalPattern( 
            "SGML attributes", 
            "\\b([\\w\\.:-]+)\\s*=\\s*'.*?'[^<>]*>", 
            Pattern.MULTILINE | Pattern.DOTALL 
        );        
        addFunctionalPattern( 
            "SGML attributes", 
            "\\b([\\w\\.:-]+)\\s*=\\s*[\\w-]+[^<>]*>", 
            Pattern.MULTILINE | Pattern.DOTALL 
        );
        
        // attribute values: double-quoted, single-quoted, then unquoted
        addStringPattern( 
            "SGML string", 
            "\\b[\\w\\.:-]+\\s*=\\s*(\".*?\")[^<>]*>", 
            Pattern.MULTILINE | Pattern.DOTALL 
        );    
        addStringPattern( 
            "SGML string", 
            "\\b[\\w\\.:-]+\\s*=\\s*('.*?')[^<>]*>", 
            Pattern.MULTILINE | Pattern.DOTALL 
        );
        // An unquoted value stops at the first character outside `[\w-]`, so in `<td width=50%>`
        // group 1 is `50`, and the `%` is absorbed by `[^<>]*`.
        addStringPattern( 
            "SGML string", 
            "\\b[\\w\\.:-]+\\s*=\\s*([\\w-]+)[^<>]*>", 
            Pattern.MULTILINE | Pattern.DOTALL 
        );
        
        addExtensions( new String[]{".sgml"} );
        
        // Group 1 is the tag name after `<`, `</` or `<?`, for example `div` in `</div>` or `xml`
        // in `<?xml`.
        addKeywordPattern( "SGML tags", "<[\\?/]?([\\w\\.:-]+)" );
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
