/*
 * Defines the shell-script highlighting schema. The constructor registers comment, number, boolean
 * and string patterns, the script extensions and a list of command keywords, and the getters
 * return the fixed GUID, title and description.
 */
package com.welvitro.ccollab.datamodel.highlighting;

public final class ShellSchemaInitializer extends BaseHighlightingSchemaInitializer
{
    public static final String SCHEMA_GUID = "5457FFB8B71943CC9912AE1B3C2C40CA";
    public static final String SCHEMA_TITLE = "Shell Script language";
    public static final String SCHEMA_DESCRIPTION = "Schema for Shell Script language";
    
    public ShellSchemaInitializer()
    {
        addCommentPattern( "# Single line comments", "#.*" );
        addConstantPattern( "Numeric constant", "\\b\\d[\\w\\.]*" );
        // The word boundaries keep `true` inside `trueValue` from matching.
        addConstantPattern( "Boolean values constant", "\\btrue\\b|\\bfalse\\b" );
        // Reuses the inherited C-style quoted-string expressions rather than a shell-specific one.
        addStringPattern( "Double quotes string", C_STYLE_DOUBLE_QUOTES_STRING_REG_EX );
        addStringPattern( "Single quotes string", C_STYLE_SINGLE_QUOTES_STRING_REG_EX );
        
        // Makefiles are picked up only through the `.makefile` and `.mk` extensions listed here.
        addExtensions( new String[]{".sh", ".ash", ".bash", ".csh", ".makefile", ".mk"} );
        
        addKeywords( new String[]{
            "cd", "echo", "set", "unset", "exit", "test", "sh", "shift", "export",
            "for", "while", "do", "done", "if", "elif", "endif", "function"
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
