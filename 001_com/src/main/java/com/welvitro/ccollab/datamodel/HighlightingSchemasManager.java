/*
 * Keeps syntax-highlighting schemas and their lexeme patterns in the engine's object store, and
 * rebuilds built-in schemas from initializer data. Title and GUID checks count
 * HighlightingSchemaData records, and enumeration walks every schema the engine returns. Restoring
 * a schema goes through recreateHighlightingSchema: it deletes any stored schema with the same
 * GUID, creates and saves a new schema, copies every field from the initializer, then adds one
 * pattern for each initializer pattern that has a type code. Each new manager is handed to the
 * shared converter helper, which then works through that manager.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.IHasId;
import com.welvitro.ccollab.datamodel.highlighting.BuiltInSchemasRepository;
import com.welvitro.ccollab.datamodel.highlighting.HighlightingDatabaseInitializer;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.highlighting.IHighlightingManagerInternal;
import com.welvitro.highlighting.IHighlightingSchema;
import com.welvitro.highlighting.IHighlightingSchemaConverterHelper;
import com.welvitro.highlighting.IHighlightingSchemaDataAccess;
import com.welvitro.highlighting.IHighlightingSchemaInitializer;
import com.welvitro.highlighting.IHighlightingSchemaInternal;
import com.welvitro.highlighting.IHighlightingSchemasManager;
import com.welvitro.highlighting.ILexemePatternDataAccess;
import com.welvitro.highlighting.LexemeType;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Hashing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HighlightingSchemasManager implements IHighlightingSchemasManager, IHighlightingManagerInternal {
    /**
     * The helper keeps a single static manager reference, so each manager constructed replaces it.
     * The helper's updateCurrentHighlightingSchemas then acts on whichever manager was built last.
     */
    final private IHighlightingSchemaConverterHelper converterHelper = HighlightingSchemasConverterHelper.getConverterHelper(this);
    private final Engine engine;
    private final DatabaseConnection databaseConnection;
    private final IEngineImplementation engineImpl;
    private final IEngineImplementationDataStore engineData;

    /**
     * The engine must not be null, because getImpl and getImplData are called on it here and their
     * results are kept for the manager's lifetime.
     */
    public HighlightingSchemasManager(Engine engine, DatabaseConnection databaseConnection) {
        this.engine = engine;
        this.databaseConnection = databaseConnection;
        this.engineImpl = engine.getImpl();
        this.engineData = engine.getImplData();
    }

    @Override
    public void initBuiltInSchemas() {
        // With no database connection this call is a silent no-op and no built-in schemas are
        // written.
        if (this.databaseConnection != null) {
            HighlightingDatabaseInitializer.initBuiltInHighlightingSchemas(this.databaseConnection, engine.getLog());
        }
    }

    /**
     * A null or blank title returns false without a query. Otherwise the result is true when at
     * least one stored record has that exact title.
     */
    public boolean isSchemaTitleExists(String schemaTitle) {
        if (StringUtils.isBlank(schemaTitle)) {
            return false;
        }
        Map criteria = Collections.singletonMap("title", schemaTitle);

        int count = engine.getObjectDataCount(HighlightingSchemaData.class, criteria);
        return count > 0;
    }

    /**
     * Works like the title check but matches on the schemaGuid field. recreateHighlightingSchema
     * uses it to decide whether an old schema must be deleted first.
     */
    public boolean isSchemaExists(String schemaGuid) {
        if (StringUtils.isBlank(schemaGuid)) {
            return false;
        }
        Map criteria = Collections.singletonMap("schemaGuid", schemaGuid);

        int count = engine.getObjectDataCount(HighlightingSchemaData.class, criteria);
        return count > 0;
    }

    /**
     * Each call gives the schema a freshly generated GUID. The object stays unsaved unless
     * saveImmediately is true, so the caller must save it otherwise.
     */
    public IHighlightingSchemaDataAccess createSchema(String title, boolean saveImmediately) {
        HighlightingSchemaData schemaData = new HighlightingSchemaData();
        HighlightingSchema schema = engine.loadEngineObjectById(HighlightingSchema.class, engine.createHelper(schemaData));
        String schemeGuid = Hashing.getGuid();

        schema.setTitleRawData(title);
        schema.setSchemaGuidRawData(schemeGuid);
        if (saveImmediately) {
            schema.save(true);
        }
        return schema;
    }

    /**
     * The pattern is tied to its schema only through schemaId and stores the code of the lexeme
     * type. lexemeType must be non-null, because getCode is called on it.
     */
    public ILexemePatternDataAccess createLexemePattern(int schemaId, LexemeType lexemeType, boolean saveImmediately) {
        LexemePatternData patternData = new LexemePatternData();
        patternData.schemaId = schemaId;
        patternData.type = lexemeType.getCode();

        LexemePattern pattern = engine.loadEngineObjectById(LexemePattern.class, engine.createHelper(patternData));
        if (saveImmediately) {
            pattern.save(true);
        }
        return pattern;
    }

    public Collection<IHighlightingSchema> enumSchemas() {
        // The map from engineImpl.createMap() is passed as the query criteria. Each schema yielded
        // is copied into a new list, so callers can iterate it more than once.
        Iterable<HighlightingSchema> schemas = Engine.getObjectIterable(this.engine, HighlightingSchemaData.class, engineImpl.createMap());
        final List<IHighlightingSchema> result = new ArrayList<>();
        for (HighlightingSchema schema : schemas) {
            result.add(schema);
        }
        return result;
    }

    public IHighlightingSchema getSchema(String schemaKey) {
        // Unlike isSchemaExists, a blank key is an error here rather than a false result. The
        // query asks for at most one match, and the first element of that result is returned.
        if (StringUtils.isBlank(schemaKey)) {
            throw new IllegalArgumentException("Schema's key can not be empty.");
        }
        Map<String, String> criteria = Collections.singletonMap("schemaGuid", schemaKey);
        List<HighlightingSchema> results = engine.queryObjectsSimple(HighlightingSchemaData.class, criteria, 1);
        return (IHighlightingSchema) SmartBearUtils.getFirstObject(results);
    }

    /**
     * Every built-in schema is rebuilt from scratch, so any changes saved on a stored schema with
     * the same GUID are lost.
     */
    public void restoreBuiltInSchemas() {
        Collection<IHighlightingSchemaInitializer> schemasInitializers = BuiltInSchemasRepository.getInstance().enumSchemaInitializers();

        for (IHighlightingSchemaInitializer defaultSchemaInitializer : schemasInitializers) {
            recreateHighlightingSchema(defaultSchemaInitializer);
        }
    }

    @Override
    public IHighlightingSchemaConverterHelper getConverterHelper() {
        return converterHelper;
    }

    /**
     * recreate schema for highlighting manager
     *
     * @param schemaInitializer schema initializer interface
     */
    @Override
    public void recreateHighlightingSchema(IHighlightingSchemaInitializer schemaInitializer) {
        IHighlightingSchemaDataAccess highlightingSchema = schemaInitializer.getSchemaData();
        String schemaGuid = highlightingSchema.getSchemaGuidRawData();

        //in case schema exists - delete it, then create it anew
        if (isSchemaExists(schemaGuid)) {
            //get existed schema id
            int existingSchemaId = getHighlightingSchemaIdByGuid(schemaGuid);
            // getHighlightingSchemaIdByGuid returns -1 when no schema with an id matches, so the
            // lookup may find nothing. The null check skips the delete in that case.
            HighlightingSchema existingSchema = engine.loadEngineObjectById(HighlightingSchema.class, existingSchemaId);
            if (existingSchema != null) {
                existingSchema.delete();
            }
        }

        String defaultSchemaTitle = highlightingSchema.getTitleRawData();
        // The new schema is saved at once with a generated GUID. initializeHighlightingSchema then
        // overwrites that GUID with the initializer's and saves again. The id lookup below must
        // come after this step, because only then does the stored schema carry the initializer's
        // GUID.
        final IHighlightingSchemaDataAccess newHighlightingSchema = createSchema(defaultSchemaTitle, true);
        initializeHighlightingSchema(newHighlightingSchema, highlightingSchema);
        Collection<ILexemePatternDataAccess> defaultLexemePatterns = schemaInitializer.enumLexemePatternData();
        // The id is found by scanning all schemas. If the save above did not store the GUID, this
        // is -1 and the patterns are created with that schemaId.
        int defaultSchemaId = getHighlightingSchemaIdByGuid(schemaGuid);

        for (ILexemePatternDataAccess defaultLexemePattern : defaultLexemePatterns) {
            String lexemeTypeCode = defaultLexemePattern.getTypeRawData();
            // A pattern with no type code cannot be mapped to a LexemeType, so it is skipped
            // instead of aborting the rebuild.
            if (StringUtils.isBlank(lexemeTypeCode)) {
                continue;
            }

            // Only the first character of the code is used, so a code "ab" is looked up as 'a'.
            LexemeType defaultLexemeType = LexemeType.findByCode(lexemeTypeCode.charAt(0));
            // The pattern is created unsaved because initializeLexemePattern saves it once its
            // fields are filled in. This avoids storing an empty pattern first.
            ILexemePatternDataAccess newLexemePattern = createLexemePattern(defaultSchemaId, defaultLexemeType, false);
            initializeLexemePattern(newLexemePattern, defaultLexemePattern);
        }
    }

    @Override
    public Collection<IHighlightingSchemaInternal> enumSchemasDataAccess() {
        // Returns the same schemas as enumSchemas but typed for internal use. The converter helper
        // keys them by getKey.
        Iterable<HighlightingSchema> schemas = Engine.getObjectIterable(this.engine, HighlightingSchemaData.class, engineImpl.createMap());
        final List<IHighlightingSchemaInternal> result = new ArrayList<>();
        for (HighlightingSchema schema : schemas) {
            result.add(schema);
        }
        return result;
    }

    /**
     * Each call loads and scans every schema. It returns -1 for a blank GUID, when no key matches,
     * or when the matching schema does not implement IHasId.
     */
    private int getHighlightingSchemaIdByGuid(String schemaGuid) {
        if (StringUtils.isBlank(schemaGuid)) {
            return -1;
        }
        Collection<IHighlightingSchema> highlightingSchemas = this.enumSchemas();
        for (IHighlightingSchema schema : highlightingSchemas) {
            String schemaKey = schema.getKey();
            if (!StringUtils.isBlank(schemaKey) && schemaGuid.equals(schemaKey) && (schema instanceof IHasId)) {
                return ((IHasId) schema).getId();
            }
        }
        return -1;
    }

    /**
     * Every field is copied, including the GUID, so the new schema takes the initializer's
     * identity. The save happens once at the end and only for engine objects.
     */
    private void initializeHighlightingSchema(IHighlightingSchemaDataAccess newHighlightingSchema, IHighlightingSchemaDataAccess highlightingSchema) {
        newHighlightingSchema.setSchemaGuidRawData(highlightingSchema.getSchemaGuidRawData());
        newHighlightingSchema.setParentSchemaGuidRawData(highlightingSchema.getParentSchemaGuidRawData());
        newHighlightingSchema.setInnerSchemaGuidRawData(highlightingSchema.getInnerSchemaGuidRawData());
        newHighlightingSchema.setTitleRawData(highlightingSchema.getTitleRawData());
        newHighlightingSchema.setDescriptionRawData(highlightingSchema.getDescriptionRawData());
        newHighlightingSchema.setCaseSensitiveRawData(highlightingSchema.isCaseSensitiveRawData());
        newHighlightingSchema.setExtensionsRawData(highlightingSchema.getExtensionsRawData());
        newHighlightingSchema.setKeywordsRawData(highlightingSchema.getKeywordsRawData());
        newHighlightingSchema.setExtraKeywordCharsRawData(highlightingSchema.getExtraKeywordCharsRawData());
        newHighlightingSchema.setOverrideCommentPatterns(highlightingSchema.isOverrideCommentPatterns());
        newHighlightingSchema.setOverrideConstantPatterns(highlightingSchema.isOverrideConstantPatterns());
        newHighlightingSchema.setOverrideFunctionalPatterns(highlightingSchema.isOverrideFunctionalPatterns());
        newHighlightingSchema.setOverrideInnerPatterns(highlightingSchema.isOverrideInnerPatterns());
        newHighlightingSchema.setOverrideKeywords(highlightingSchema.isOverrideKeywords());
        newHighlightingSchema.setOverrideKeywordPatterns(highlightingSchema.isOverrideKeywordPatterns());
        newHighlightingSchema.setOverrideStringPatterns(highlightingSchema.isOverrideStringPatterns());
        if (newHighlightingSchema instanceof EngineObjectBase) {
            ((EngineObjectBase) newHighlightingSchema).save(true);
        }
    }

    /**
     * The type and schemaId are not copied here, because createLexemePattern has already set them
     * from its arguments.
     */
    private void initializeLexemePattern(ILexemePatternDataAccess newLexemePattern, ILexemePatternDataAccess lexemePattern) {
        newLexemePattern.setEnabledRawData(lexemePattern.isEnabledRawData());
        newLexemePattern.setTitleRawData(lexemePattern.getTitleRawData());
        newLexemePattern.setDescriptionRawData(lexemePattern.getDescriptionRawData());
        newLexemePattern.setRegExRawData(lexemePattern.getRegExRawData());
        newLexemePattern.setRegExFlags(lexemePattern.getRegExFlags());
        if (newLexemePattern instanceof EngineObjectBase) {
            ((EngineObjectBase) newLexemePattern).save(true);
        }
    }
}
