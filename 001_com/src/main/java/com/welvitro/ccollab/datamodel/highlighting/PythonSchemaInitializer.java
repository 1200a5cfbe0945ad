/*
 * Defines the Python highlighting schema. The constructor registers comment, string, constant and
 * keyword patterns, the `.py` extension and a reserved-word list, and the getters return the fixed
 * GUID, title and description.
 */
package com.welvitro.ccollab.datamodel.highlighting;

import java.util.regex.Pattern;

public final class PythonSchemaInitializer extends BaseHighlightingSchemaInitializer
{
    public static final String SCHEMA_GUID = "C0CDD39CECA245A7940E78652C4947EB";
    public static final String SCHEMA_TITLE = "Python language";
    public static final String SCHEMA_DESCRIPTION = "Schema for Python language";
    
    public PythonSchemaInitializer()
    {
        addCommentPattern( "# Single line comments", "#.*" );
        // The look-behind rejects a closing quote preceded by a backslash, so in `"say \"hi\""`
        // the lazy match skips the escaped quotes. Without DOTALL, this pattern never spans lines.
        addStringPattern( "Python-style double quotes string", "\".*?(?<!\\\\)\"" );
        addStringPattern( "Python-style single quotes string", "'.*?(?<!\\\\)'" );        
        // DOTALL lets `.` cross newlines, so a docstring over many lines matches from its opening
        // triple quote to the first closing one.
        addStringPattern( 
            "Python-style double quotes multi-line string", 
            "\"\"\".*?\"\"\"", 
            Pattern.MULTILINE | Pattern.DOTALL 
        );        
        addStringPattern( 
            "Python-style single quotes multi-line string", 
            "'''.*?'''", 
            Pattern.MULTILINE | Pattern.DOTALL 
        );        
        // Matches from a leading digit through any word characters and dots, so `3.14`, `0x1F` and
        // `10L` each form one token.
        addConstantPattern( "Numeric constant", "\\b\\d[\\w\\.]*" );
        addConstantPattern( "Python-style boolean value constant", "\\b(?:True|False|None)\\b" );
        // Dunder names such as `__init__` or `__name__` are marked as keywords.
        addKeywordPattern( "Python-style keyword", "\\b__\\w+__\\b" );
        
        addExtensions( new String[]{".py"} );
        
        addKeywords( new String[]{
            "and", "del",         "from",     "not",     "while",
            "as",  "elif",        "global",   "or",      "with",
            "assert", "else",     "if",       "pass",    "yield",
            "break",  "except",   "import",   "print",   
            "class",  "exec",     "in",       "raise",   
            "continue", "finally", "is",      "return",  
            "def",      "for",     "lambda",   "try",   
            "self"
        } );    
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
