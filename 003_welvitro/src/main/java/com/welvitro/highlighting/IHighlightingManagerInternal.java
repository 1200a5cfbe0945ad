/*
 * Manager view that adds rebuilding a schema from an initializer and enumerating each schema's
 * internal form.
 */
package com.welvitro.highlighting;

import java.util.Collection;

public interface IHighlightingManagerInternal extends IHighlightingSchemasManager {
    void recreateHighlightingSchema(IHighlightingSchemaInitializer initializer);

    Collection<IHighlightingSchemaInternal> enumSchemasDataAccess();
}
