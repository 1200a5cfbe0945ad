/*
 * Entry point for schemas: it sets up and restores built-in ones, checks titles and GUIDs for
 * existence, creates schema and pattern records, and looks schemas up.
 */
package com.welvitro.highlighting;

import java.util.Collection;

public interface IHighlightingSchemasManager {
    void initBuiltInSchemas();

    void restoreBuiltInSchemas();

    boolean isSchemaTitleExists(String title);

    boolean isSchemaExists(String guid);

    IHighlightingSchemaDataAccess createSchema(String title, boolean isCustom);

    /**
     * Patterns link to a schema by an int id, not by a GUID string.
     */
    ILexemePatternDataAccess createLexemePattern(int schemaId, LexemeType lexemeType, boolean isCustom);

    Collection<IHighlightingSchema> enumSchemas();

    IHighlightingSchema getSchema(String guid);

    IHighlightingSchemaConverterHelper getConverterHelper();
}
