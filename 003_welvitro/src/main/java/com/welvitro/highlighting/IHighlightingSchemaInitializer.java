/*
 * Supplies one schema's data and its lexeme pattern data, the input that
 * recreateHighlightingSchema takes.
 */
package com.welvitro.highlighting;

import java.util.Collection;

public interface IHighlightingSchemaInitializer {
    IHighlightingSchemaDataAccess getSchemaData();

    Collection<ILexemePatternDataAccess> enumLexemePatternData();
}
