/*
 * Defines the Java schema: constant patterns for numbers and for true/false/null, the .java
 * extension and the keyword list, with identity supplied by the getters. Its public SCHEMA_GUID is
 * the parent of the Gosu schema and the inner schema of the JSP schema, so changing it changes
 * what those records point to.
 */
package com.welvitro.ccollab.datamodel.highlighting;

public final class JavaSchemaInitializer extends BaseHighlightingSchemaInitializer {
	public static final String SCHEMA_GUID = "D698F058286F40A3A3F035417C06BE6F";
	public static final String SCHEMA_TITLE = "Java language";
	public static final String SCHEMA_DESCRIPTION = "Schema for Java language";

    public JavaSchemaInitializer() {
        // Matches a digit at a word boundary followed by any word characters and dots; for
        // example, "42L" and "1.5e3" each match whole.
        addConstantPattern("Numeric constant", "\\b\\d[\\w\\.]*");
        addConstantPattern("Java-style boolean and null values constant", "\\b(?:true|false|null)\\b");

        addExtensions(
                ".java"
        );

        // The list also holds "const" and "goto", which Java reserves but does not use, plus
        // "String", "Object" and "Class", which are class names rather than keywords.
        addKeywords(
               "if", "else", "while", "do", "for",
               "switch", "case", "default", "break", "continue", "return",
               "static", "extern", "throw", "try", "catch", "finally",
               "void", "short", "byte", "int", "long", "char", "float", "double",
               "boolean", "String", "Object", "this", "super", "Class", "instanceof", "new",
               "class", "interface", "abstract", "virtual", "implements", "extends", "throws",
               "public", "private", "protected", "package", "final", "import",
               "synchronized", "volatile", "transient", "native", "enum", "strictfp", "assert",
               // reserved Java keywords
               "const", "goto"
        );
    }

    @Override
    protected String getParentSchemaGuid() {
        // Same parent GUID string as the C#, JavaScript and embedded PHP schemas.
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
