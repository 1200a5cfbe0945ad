/*
 * Defines the JavaScript schema for .js and .es files. It uses the same numeric and
 * true/false/null constant patterns as the Java schema, plus a keyword list that mixes JavaScript
 * words such as "function", "var" and "typeof" with Java-style modifiers.
 */
package com.welvitro.ccollab.datamodel.highlighting;

public final class JavaScriptSchemaInitializer extends BaseHighlightingSchemaInitializer {
    public static final String SCHEMA_GUID = "BC9081689F96405F9AC21A8069BD8870";
    public static final String SCHEMA_TITLE = "JavaScript language";
    public static final String SCHEMA_DESCRIPTION = "Schema for JavaScript language";

    public JavaScriptSchemaInitializer() {
        addConstantPattern("Numeric constant", "\\b\\d[\\w\\.]*");
        // The \b on both sides keeps identifiers such as "nullable" or "falsey" from matching.
        addConstantPattern("Java-style boolean and null values constant", "\\b(?:true|false|null)\\b");

        addExtensions(
                ".js", ".es"
        );

        addKeywords(
                "if", "else", "while", "do", "for",
                "goto", "switch", "case", "default", "break", "continue", "return",
                "static", "function", "var", "defined", "throw", "try", "catch", "finally",
                "void", "int", "char", "float", "double",
                "boolean", "String", "Object", "this", "super", "new", "typeof",
                "class", "interface", "abstract", "virtual", "implements", "extends",
                "public", "private", "protected", "package", "final", "import"
        );
    }

    @Override
    protected String getParentSchemaGuid() {
        // Same parent GUID string as the Java and C# schemas.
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
