/*
 * Copies every built-in highlighting schema from BuiltInSchemasRepository into the database. For
 * each schema initializer it inserts one HighlightingSchema row as literal SQL built through the
 * connection's dialect. It then writes the keywords text into that row with a separate CLOB update
 * keyed by the id the insert returned. Last, it inserts one LexemePattern row per lexeme pattern,
 * each carrying that id. All table and column names pass through the dialect's normalization
 * first, and any failure is logged and rethrown as CollaboratorDatabaseException.
 */
package com.welvitro.ccollab.datamodel.highlighting;

import com.welvitro.ccollab.database.CollaboratorDatabaseException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.highlighting.IHighlightingSchemaDataAccess;
import com.welvitro.highlighting.IHighlightingSchemaInitializer;
import com.welvitro.highlighting.ILexemePatternDataAccess;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collection;

import org.apache.commons.logging.Log;

public class HighlightingDatabaseInitializer {

    /**
     * Logical table names; the SQL never uses them directly, only the names returned by the
     * dialect's getNormalizedTableName.
     */
    public static final String HIGHLIGHTING_SCHEMA_NAME = "HighlightingSchema";
    public static final String LEXEME_PATTERN_NAME = "LexemePattern";

    /**
     * Flags are stored as a one-character string: true becomes the dialect string literal of
     * Engine.CHAR_Y and false that of Engine.CHAR_N. Every is* column in both tables is filled
     * this way.
     */
    private static String getBoolChar(IDatabaseDialect dialect, boolean boolValue) {
        Character result = boolValue ? Engine.CHAR_Y : Engine.CHAR_N;
        return dialect.getStringConstant(result);
    }

    /**
     * Renders a value as a dialect string literal so it can be concatenated directly into the SQL
     * text.
     */
    private static String getString(IDatabaseDialect dialect, String strValue) {
        return dialect.getStringConstant(strValue);
    }

    /**
     * Renders an int as a dialect integer literal; it is used for the schema id and the regex
     * flags.
     */
    private static String getInteger(IDatabaseDialect dialect, int intValue) {
        return dialect.getIntegerConstant(intValue);
    }

    /**
     * The code does not look for existing rows, so each call inserts every built-in schema and its
     * patterns again.
     */
    public static void initBuiltInHighlightingSchemas(DatabaseConnection connection, Log log) {
        IDatabaseDialect dialect = connection.getDialect();

        // HIGHLIGHTING_SCHEMA table fields
        String hlsTable = dialect.getNormalizedTableName(HIGHLIGHTING_SCHEMA_NAME);
        // The id column is left out of both INSERT column lists; it is passed to
        // executeInsertStatement instead, whose int result is taken as the new row's id.
        String hls_field_id = dialect.getNormalizedFieldName(hlsTable, "id");
        String hls_field_SchemaGuid = dialect.getNormalizedFieldName(hlsTable, "schemaGuid");
        String hls_field_parentSchemaGuid = dialect.getNormalizedFieldName(hlsTable, "parentSchemaGuid");
        String hls_field_innerSchemaGuid = dialect.getNormalizedFieldName(hlsTable, "innerSchemaGuid");
        String hls_field_title = dialect.getNormalizedFieldName(hlsTable, "title");
        String hls_field_description = dialect.getNormalizedFieldName(hlsTable, "description");
        String hls_field_isCaseSensitive = dialect.getNormalizedFieldName(hlsTable, "isCaseSensitive");
        String hls_field_extensions = dialect.getNormalizedFieldName(hlsTable, "extensions");
        // The keywords column is filled in two steps: an empty string in the INSERT, then the real
        // text through the CLOB update below.
        @SuppressWarnings({"deprecation"})
        String hls_field_keywords = dialect.getNormalizedFieldName(hlsTable, "keywords");
        String hls_field_extraKeywordChars = dialect.getNormalizedFieldName(hlsTable, "extraKeywordChars");
        String hls_field_isOverrideCommentPatterns = dialect.getNormalizedFieldName(hlsTable, "isOverrideCommentPatterns");
        String hls_field_isOverrideConstantPatterns = dialect.getNormalizedFieldName(hlsTable, "isOverrideConstantPatterns");
        String hls_field_isOverrideFunctionalPatterns = dialect.getNormalizedFieldName(hlsTable, "isOverrideFunctionalPatterns");
        String hls_field_isOverrideInnerPatterns = dialect.getNormalizedFieldName(hlsTable, "isOverrideInnerPatterns");
        String hls_field_isOverrideKeywords = dialect.getNormalizedFieldName(hlsTable, "isOverrideKeywords");
        String hls_field_isOverrideKeywordPatterns = dialect.getNormalizedFieldName(hlsTable, "isOverrideKeywordPatterns");
        String hls_field_isOverrideStringPatterns = dialect.getNormalizedFieldName(hlsTable, "isOverrideStringPatterns");

        // LEXEME_PATTERN table fields
        String lxpTable = dialect.getNormalizedTableName(LEXEME_PATTERN_NAME);
        String lxp_field_id = dialect.getNormalizedFieldName(lxpTable, "id");
        String lxp_field_schema_id = dialect.getNormalizedFieldName(lxpTable, "schemaId");
        String lxp_field_is_enabled = dialect.getNormalizedFieldName(lxpTable, "isEnabled");
        String lxp_field_type = dialect.getNormalizedFieldName(lxpTable, "type");
        String lxp_field_title = dialect.getNormalizedFieldName(lxpTable, "title");
        String lxp_field_description = dialect.getNormalizedFieldName(lxpTable, "description");
        String lxp_field_reg_ex = dialect.getNormalizedFieldName(lxpTable, "regEx");
        String lxp_field_reg_ex_flags = dialect.getNormalizedFieldName(lxpTable, "regExFlags");

        try {
            // The repository singleton decides which schemas are written and in what order. Each
            // one is written completely (row, keywords and patterns) before the next one starts.
            final Collection<IHighlightingSchemaInitializer> schemaInitializers =
                    BuiltInSchemasRepository.getInstance().enumSchemaInitializers();
            for(final IHighlightingSchemaInitializer schemaInitializer : schemaInitializers) {
                final IHighlightingSchemaDataAccess schemaData = schemaInitializer.getSchemaData();
                // The sixteen columns and sixteen values are matched by position, so a new column
                // must be added at the same place in both lists.
                String createSchemaSqlQuery = "INSERT INTO " + hlsTable                 + " (" +
                        hls_field_SchemaGuid                                            + ',' +
                        hls_field_parentSchemaGuid                                      + ',' +
                        hls_field_innerSchemaGuid                                       + ',' +
                        hls_field_title                                                 + ',' +
                        hls_field_description                                           + ',' +
                        hls_field_isCaseSensitive                                       + ',' +
                        hls_field_extensions                                            + ',' +
                        hls_field_keywords                                              + ',' +
                        hls_field_extraKeywordChars                                     + ',' +
                        hls_field_isOverrideCommentPatterns                             + ',' +
                        hls_field_isOverrideConstantPatterns                            + ',' +
                        hls_field_isOverrideFunctionalPatterns                          + ',' +
                        hls_field_isOverrideInnerPatterns                               + ',' +
                        hls_field_isOverrideKeywords                                    + ',' +
                        hls_field_isOverrideKeywordPatterns                             + ',' +
                        hls_field_isOverrideStringPatterns                              + ") VALUES (" +
                    getString(dialect, schemaData.getSchemaGuidRawData())               + ',' +
                    getString(dialect, schemaData.getParentSchemaGuidRawData())         + ',' +
                    getString(dialect, schemaData.getInnerSchemaGuidRawData())          + ',' +
                    getString(dialect, schemaData.getTitleRawData())                    + ',' +
                    getString(dialect, schemaData.getDescriptionRawData())              + ',' +
                    getBoolChar(dialect, schemaData.isCaseSensitiveRawData())           + ',' +
                    getString(dialect, schemaData.getExtensionsRawData())               + ',' +
                    // empty keywords text here; the real keywords are written below as a CLOB
                    getString(dialect, "")                                              + ',' +
                    getString(dialect, schemaData.getExtraKeywordCharsRawData())        + ',' +
                    getBoolChar(dialect, schemaData.isOverrideCommentPatterns())        + ',' +
                    getBoolChar(dialect, schemaData.isOverrideConstantPatterns())       + ',' +
                    getBoolChar(dialect, schemaData.isOverrideFunctionalPatterns())     + ',' +
                    getBoolChar(dialect, schemaData.isOverrideInnerPatterns())          + ',' +
                    getBoolChar(dialect, schemaData.isOverrideKeywords())               + ',' +
                    getBoolChar(dialect, schemaData.isOverrideKeywordPatterns())        + ',' +
                    getBoolChar(dialect, schemaData.isOverrideStringPatterns())+ ')';

                // The returned id is the only link between this row, the keywords update and the
                // pattern rows, so this insert has to come first.
                int schemaId = connection.executeInsertStatement(hlsTable, hls_field_id, createSchemaSqlQuery, false);

                // set keywords text through a CLOB
                final String keywordsRawString = schemaData.getKeywordsRawData();
                // The raw JDBC connection is needed because the CLOB and the prepared statement
                // are plain java.sql objects.
                final Connection jdbcConnection = connection.getConnection();

                // The finally block frees the CLOB whether or not the update succeeds.
                final Clob clob = jdbcConnection.createClob();
                try {
                    // Clob positions are 1-based, so position 1 writes the keywords from the
                    // start.
                    clob.setString(1, keywordsRawString);

                    // Only the keywords go in as a bound parameter; the id is embedded as a
                    // literal. For example, id 7 is placed in the WHERE clause as the dialect's
                    // literal for 7.
                    final String schemaIdValue = dialect.getIntegerConstant(schemaId);
                    final String preparedClobSql = String.format("UPDATE %s SET %s = ? WHERE %s = %s",
                            hlsTable, hls_field_keywords, hls_field_id, schemaIdValue);

                    // try-with-resources closes the statement before the outer finally frees the
                    // CLOB it used.
                    try (final PreparedStatement clobPreparedStatement = jdbcConnection.prepareStatement(preparedClobSql)) {
                        clobPreparedStatement.setClob(1, clob);
                        clobPreparedStatement.executeUpdate();
                    }
                } finally {
                    clob.free();
                }

                // Patterns come from the same initializer as the schema data and are inserted only
                // after the schema row exists, since each row carries its schemaId. An empty
                // collection leaves the schema with no pattern rows.
                final Collection<ILexemePatternDataAccess> lexemePatterns = schemaInitializer.enumLexemePatternData();
                for(final ILexemePatternDataAccess lexemePattern : lexemePatterns) {
                    // Seven columns and seven values, matched by position. regExFlags holds the
                    // int flags, e.g. Pattern.DOTALL | Pattern.MULTILINE from the JSP initializer.
                    String createPatternSqlQuery = "INSERT INTO " + lxpTable                + " (" +
                            lxp_field_schema_id                                             + ',' +
                            lxp_field_is_enabled                                            + ',' +
                            lxp_field_type                                                  + ',' +
                            lxp_field_title                                                 + ',' +
                            lxp_field_description                                           + ',' +
                            lxp_field_reg_ex                                                + ',' +
                            lxp_field_reg_ex_flags                                          + ") VALUES (" +
                        getInteger(dialect, schemaId)                                       + ',' +
                        getBoolChar(dialect, lexemePattern.isEnabledRawData())              + ',' +
                        getString(dialect, lexemePattern.getTypeRawData())                  + ',' +
                        getString(dialect, lexemePattern.getTitleRawData())                 + ',' +
                        getString(dialect, lexemePattern.getDescriptionRawData())           + ',' +
                        getString(dialect, lexemePattern.getRegExRawData())                 + ',' +
                        getInteger(dialect, lexemePattern.getRegExFlags())      + ')';

                    // The generated pattern id is not used afterwards, so the result is discarded.
                    connection.executeInsertStatement(lxpTable, lxp_field_id, createPatternSqlQuery, false);
                }
            }
        } catch(Exception e) {
            // Every exception, SQL or otherwise, ends up here: it is logged as fatal and wrapped.
            // This method issues no rollback of rows already inserted.
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }
}
