/*
 * Schema that also exposes its stored data-access form.
 */
package com.welvitro.highlighting;

public interface IHighlightingSchemaInternal extends IHighlightingSchema {
    IHighlightingSchemaDataAccess getHighlightingSchemaDataAccess();
}
