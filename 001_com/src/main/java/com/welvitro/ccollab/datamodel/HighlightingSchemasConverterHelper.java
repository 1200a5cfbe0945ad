package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.highlighting.BuiltInSchemasRepository;
import com.welvitro.highlighting.IHighlightingManagerInternal;
import com.welvitro.highlighting.IHighlightingSchemaConverterHelper;
import com.welvitro.highlighting.IHighlightingSchemaDataAccess;
import com.welvitro.highlighting.IHighlightingSchemaInitializer;
import com.welvitro.highlighting.IHighlightingSchemaInternal;

import java.util.Collection;
import java.util.HashMap;

/**
 * Single shared helper that brings stored highlighting schemas in line with the built-in schema
 * set.
 */
final public class HighlightingSchemasConverterHelper implements IHighlightingSchemaConverterHelper {
    private static final IHighlightingSchemaConverterHelper highlightingConverterHelperInstance = new HighlightingSchemasConverterHelper();
    private static IHighlightingManagerInternal highlightingSchemasManager;

    private HighlightingSchemasConverterHelper() {
    }

    /**
     * Every call replaces the static manager for all holders of the shared instance, so the last
     * manager passed is the one used.
     */
    public static IHighlightingSchemaConverterHelper getConverterHelper(IHighlightingManagerInternal highlightingManager) {
        highlightingSchemasManager = highlightingManager;
        return highlightingConverterHelperInstance;
    }

    @Override
    public void updateCurrentHighlightingSchemas() {

        // With no manager there are no stored schemas to compare against, so nothing is changed.
        if (highlightingSchemasManager == null) {
            return;
        }
        //get current schemas and the list of default schemas
        Collection<IHighlightingSchemaInternal> currentHighlightingSchemas = highlightingSchemasManager.enumSchemasDataAccess();
        Collection<IHighlightingSchemaInitializer> schemasInitializers = BuiltInSchemasRepository.getInstance().enumSchemaInitializers();

        //collect current schemas with their guids into schema map
        HashMap<String, IHighlightingSchemaInternal> currentHighlightingSchemaMap = new HashMap<>();
        for (IHighlightingSchemaInternal currentHighlightingSchema : currentHighlightingSchemas) {
            // Keyed by getKey(), so the built-in GUID lookups below match it; a later schema with
            // an equal key replaces an earlier one.
            currentHighlightingSchemaMap.put(currentHighlightingSchema.getKey(), currentHighlightingSchema);
        }

        // get current default schemas
        for (IHighlightingSchemaInitializer schemaInitializer : schemasInitializers) {
            //check per schema
            final IHighlightingSchemaDataAccess initializerSchemaData = schemaInitializer.getSchemaData();
            final String initializerSchemaGuid = initializerSchemaData.getSchemaGuidRawData();
            //when a current schema does not exist - add or recreate it
            if (!currentHighlightingSchemaMap.containsKey(initializerSchemaGuid)) {
                // A built-in schema missing from storage is rebuilt in full, including its lexeme
                // patterns.
                highlightingSchemasManager.recreateHighlightingSchema(schemaInitializer);
            } else {
                //if a current schema exists - update its extensions
                IHighlightingSchemaInternal currentHighlightingSchema = currentHighlightingSchemaMap.get(initializerSchemaGuid);
                IHighlightingSchemaDataAccess currentHighlightingSchemaData = currentHighlightingSchema.getHighlightingSchemaDataAccess();
                // For a schema that already exists, only the extension list is taken from the
                // built-in data and all other fields stay as stored. As in the manager, only engine
                // objects are saved.
                currentHighlightingSchemaData.setExtensionsRawData(initializerSchemaData.getExtensionsRawData());
                if (currentHighlightingSchema instanceof EngineObjectBase) {
                    ((EngineObjectBase) currentHighlightingSchema).save(true);
                }
            }

        }
    }
}
