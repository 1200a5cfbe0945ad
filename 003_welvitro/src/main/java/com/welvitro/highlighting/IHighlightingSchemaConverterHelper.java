/*
 * One-method hook that updates the current highlighting schemas.
 */
package com.welvitro.highlighting;

public interface IHighlightingSchemaConverterHelper {
    void updateCurrentHighlightingSchemas();
}
