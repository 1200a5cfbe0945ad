/*
 * Defines the Visual Basic highlighting schema. The constructor registers comment, constant and
 * string patterns, the VB file extensions and a keyword list, and the getters return the fixed
 * GUID, title and description.
 */
package com.welvitro.ccollab.datamodel.highlighting;

import java.util.regex.Pattern;

public final class VisualBasicSchemaInitializer extends BaseHighlightingSchemaInitializer
{
    public static final String SCHEMA_GUID = "CDCF59D9829047108C0D8D1A79175ABE";
    public static final String SCHEMA_TITLE = "Visual Basic";
    public static final String SCHEMA_DESCRIPTION = "Schema for Visual Basic language";
    
    public VisualBasicSchemaInitializer()
    {    
        // Matches from any apostrophe to the end of the line, because `.` without DOTALL stops at
        // the newline.
        addCommentPattern( "' Single line comments", "'.*" );
        // The word boundaries accept `REM note` but reject `REMARK` and `PREMISE`.
        addCommentPattern( "REM Single line comments", "\\bREM\\b.*" );
        // Digit-led tokens such as `42`, `3.5` and `100L` each match whole.
        addConstantPattern( "Constants", "\\b\\d[\\w\\.]*" );
        // Matches hex literals such as `&HFF`. The `*` also lets a bare `&H` match.
        addConstantPattern( "Numeric constants", "&H[0-9A-Fa-f]*" );
        // CASE_INSENSITIVE makes `True`, `TRUE` and `false` all match.
        addConstantPattern( 
            "VB boolean constants", "\\b(?:true|false)\\b", Pattern.CASE_INSENSITIVE 
        );
        // The look-behind skips a quote preceded by a backslash, and without DOTALL a string never
        // spans lines.
        addStringPattern( "VB strings", "\".*?(?<!\\\\)\"" );
        
        addExtensions( new String[]{".vb", ".vbs", ".vbx", ".bas", ".frm", ".cls", ".ctl"} );
            
        addKeywords( new String[]{        
            "_", "And", "As", "Binary", "ByRef", "ByVal",
            "Date", "Else", "Empty", "Error",
            "False", "For", "Friend", "Get",
            "Input", "Is", "Len", "Let", "Lock",
            "Me", "Mid", "New", "Next", "Nothing", "Null", "On",
            "Option", "Optional", "ParamArray", "Print", "Private",
            "Property", "Public", "Resume", "Seek", "Set",
            "Static", "Step", "String", "Then", "Time",
            "To", "True", "WithEvent", "AppActivate",
            "Beep", "Call", "Case", "ChDir", "ChDrive", "Close",
            "Const", "Date", "Declare", "Deftype", "DeleteSetting",
            "Dim", "Do", "Loop", "End", "Enum", "Erase", "Error",
            "Event", "Exit", "FileCopy", "For", "Each", "Next", 
            "Function", "Get", "GoSub", "Return", "GoTo", "If", "Else",
            "Than", "Implements", "Input", "Kill", "Let", "Line Input",
            "Load", "Lock", "Unlock", "LSet", "Mid", "MkDir", "Name", 
            "Or", "Open", "Option", "Base", "Compare", "Explicit", "Property",
            "Public", "Put", "RaiseEvent", "Randomize", "ReDim", "Rem", "Reset",
            "Resume", "RmDir", "RSet", "SavePicture", "SaveSetting", "Seek", 
            "Select", "SendKeys", "Set", "SetAttr", "Static", "Stop", "Sub",
            "Time", "Type", "Unload", "While", "Wend", "Width", "With", "Write"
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
