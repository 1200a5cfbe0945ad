/*
 * Upgrades a Collaborator database one numbered version at a time. Each public method performs one
 * step against the shared connection. A step takes the connection's dialect, builds table and
 * column names through its normalization methods, and sends either dialect-generated or hand-built
 * SQL through executeQueryIgnoreResult and the related query helpers. Several steps check
 * containsColumn first, so rerunning them skips the column add. Some steps depend on earlier ones:
 * the 35-to-36 step rewrites values in the comment type column that the 34-to-35 step adds.
 */
package com.welvitro.ccollab.database;
import com.welvitro.ccollab.datamodel.DataObjectBase;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.util.Strings;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every upgrade method dereferences connection on its first line, so the field must be assigned
 * before any step is called.
 */
public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures {

    /**
     * Shared by all steps: getDialect supplies dialect-specific SQL and naming, and getConnection
     * supplies the connection object handed to each query helper.
     */
    protected DatabaseConnection connection;
    private static final Log log = LogFactory.getLog( AbstractCollaboratorStoredProcedures.class );

    @Override
    public void upgradeDatabaseVersion7ToVersion8() throws CollaboratorDatabaseException

    {
        IDatabaseDialect dialect = connection.getDialect();

        // The dialect returns an array of statements for one column add, and the whole array goes
        // to executeQueryIgnoreResult; the new String column gets no validator and an empty-string
        // default.
        String[] sql = dialect.getSqlAddColumn( "version", "localFilePath", String.class, null, "" );
        executeQueryIgnoreResult( connection.getConnection(), sql );
    }

    @Override
    public void upgradeDatabaseVersion8ToVersion9() throws CollaboratorDatabaseException
    {
        IDatabaseDialect dialect = connection.getDialect();

        // Same pattern as the previous step: a String column with no validator and an empty
        // default, added to the changelist table.
        String[] sql = dialect.getSqlAddColumn( "changelist", "hostGuid", String.class, null, "" );
        executeQueryIgnoreResult(  connection.getConnection(), sql );
    }

    @Override
    public void upgradeDatabaseVersion11ToVersion12() {
        IDatabaseDialect dialect = connection.getDialect();

        // The default is passed as the string "1" even though the column is Integer; the dialect
        // turns it into the column's default value.
        String[] sql = dialect.getSqlAddColumn( "review", "customFieldTemplateId", Integer.class, null, "1"  );
        executeQueryIgnoreResult( connection.getConnection(), sql );
    }

    @Override
    public void upgradeDatabaseVersion13ToVersion14()
    {
        IDatabaseDialect dialect = connection.getDialect();

        String normalizedUserTable = dialect.getNormalizedTableName( "user" );
        // The existence check takes the normalized table name, while getSqlAddColumn below takes
        // the plain "user" name and normalizes it itself.
        if( containsColumn( connection.getConnection(), normalizedUserTable, "initials" ) ) { return; }

        String[] sql = dialect.getSqlAddColumn( "user", "initials", String.class, null, ""  );
        executeQueryIgnoreResult( connection.getConnection(), sql );
    }

    @Override
    public void upgradeDatabaseVersion15ToVersion16()
    {
        final IDatabaseDialect dialect = connection.getDialect();

        // Each of the four statements redefines an existing String column through
        // getSqlModifyColumn. Only role.template uses the three-argument DataValidator form.
        executeQueryIgnoreResult( connection.getConnection(),
            dialect.getSqlModifyColumn( "metadatadescription", "category", String.class, new DataValidator( 0, 255 ) ) );

        executeQueryIgnoreResult( connection.getConnection(),
                dialect.getSqlModifyColumn( "metadatadescription", "title", String.class, new DataValidator( 0, 255 ) ) );

        executeQueryIgnoreResult( connection.getConnection(),
                dialect.getSqlModifyColumn( "review", "ruleTemplate", String.class, new DataValidator( 0, 255 ) ) );

        executeQueryIgnoreResult( connection.getConnection(),
                dialect.getSqlModifyColumn( "role", "template", String.class, new DataValidator( 2, 255, true ) ) );
    }

    @Override
    public void upgradeDatabaseVersion16ToVersion17()
    {
        final IDatabaseDialect dialect = connection.getDialect();

        // Skips the add when the column is already present; otherwise adds a Character column
        // whose default is "Y".
        if( !containsColumn( connection.getConnection(), dialect.getNormalizedTableName( "role" ), "invitedBackOnComment" ) )
        {
            final String[] sql = dialect.getSqlAddColumn( "role", "invitedBackOnComment", Character.class, null, "Y" );
            executeQueryIgnoreResult( connection.getConnection(), sql );
        }
    }

    @Override
    public void upgradeDatabaseVersion17ToVersion18()
    {
        final IDatabaseDialect dialect = connection.getDialect();

        // Same guarded pattern as the previous step, for another Character flag on role with
        // default "Y".
        if( !containsColumn( connection.getConnection(), dialect.getNormalizedTableName( "role" ), "allowedToModifyReviewData" ) )
        {
            final String[] sql = dialect.getSqlAddColumn( "role", "allowedToModifyReviewData", Character.class, null, "Y" );
            executeQueryIgnoreResult( connection.getConnection(), sql );
        }
    }

    @Override
    public void upgradeDatabaseVersion18ToVersion19()
    {
        final IDatabaseDialect dialect = connection.getDialect();

        // Reset the line number of comments and defects that are not attached to a file version

        final String commentTableName = dialect.getNormalizedTableName( "comment" );
        // The ForFields name is the prefix of every column in the table. With table T and prefix
        // p, the substitution below yields "UPDATE T SET T.p_linenumber=0 WHERE T.p_versionid=0".
        final String commentTableForFields = dialect.getNormalizedTableNameForFields( "comment" );

        final String defectTableName = dialect.getNormalizedTableName( "defect" );
        final String defectTableNameForFields = dialect.getNormalizedTableNameForFields( "defect" );

        executeQueryIgnoreResult(
                connection.getConnection(),
                Strings.substitute( "UPDATE {0} SET {0}.{1}_linenumber=0 WHERE {0}.{1}_versionid=0",
                        new String[]{ commentTableName, commentTableForFields }
                ) );

        // Runs the same template with the defect names, so both tables get identical treatment.
        executeQueryIgnoreResult(
                connection.getConnection(),
                Strings.substitute( "UPDATE {0} SET {0}.{1}_linenumber=0 WHERE {0}.{1}_versionid=0",
                        new String[]{ defectTableName, defectTableNameForFields }
                ) );
    }

    @Override
    public void upgradeDatabaseVersion19ToVersion20()
    {
        final IDatabaseDialect dialect = connection.getDialect();

        // For the two "TemplateCustomFields" list descriptions, keep only the lowest-numbered character value row
        // with target id 0 and delete the rest.

        String mddTable = dialect.getNormalizedTableName( "metadatadescription" );

        // Column names are the field prefix plus a suffix such as _id, _category or _type.
        String mddFieldId = dialect.getNormalizedTableNameForFields( "metadatadescription" ) + "_id";
        String mddFieldCategory = dialect.getNormalizedTableNameForFields( "metadatadescription" ) + "_category";
        String mddFieldType = dialect.getNormalizedTableNameForFields( "metadatadescription" ) + "_type";

        String mdvcTable = dialect.getNormalizedTableName( "metadatavaluecharacter" );

        String mdvcFieldId = dialect.getNormalizedTableNameForFields( "metadatavaluecharacter" ) + "_id";
        String mdvcFieldFieldId = dialect.getNormalizedTableNameForFields( "metadatavaluecharacter" ) + "_fieldid";
        String mdvcFieldTargetId = dialect.getNormalizedTableNameForFields( "metadatavaluecharacter" ) + "_targetid";


        // Exactly two description ids are read, one per slot, and the loops below index both
        // slots.
        int[] mddFieldIds = new int[ 2 ];

        ResultSetQueryResultIterator rsIter = executeQuery( connection.getConnection(), 50,
                "SELECT " + mddFieldId + " FROM " + mddTable +
                        " WHERE " + mddFieldCategory + "=" + dialect.getStringConstant( "TemplateCustomFields" ) +
                        " AND " + mddFieldType + "=" + dialect.getStringConstant( "L" )
                );

        try
        {
            // The query has no ORDER BY, so which id lands in slot 0 is up to the database. Only
            // the pairing of each id with its own minimum below matters.
            mddFieldIds[ 0 ] = ( ( Number ) rsIter.read()[0] ).intValue();
            mddFieldIds[ 1 ] = ( ( Number ) rsIter.read()[0] ).intValue();
        } finally
        {
            // The finally block closes the iterator even if a read or cast throws.
            rsIter.close();
        }

        log.info( "Identified MDD ID's for template meta-data sets: " + mddFieldIds[0] + "," + mddFieldIds[1] );

        int[] mdvcLowestIds = new int[ 2 ];

        for( int k = 0; k < 2; k++ )
        {
            // MIN over the rows for this field with target id 0 gives the row to keep. For
            // example, if those rows have ids 7, 9 and 12, 7 is stored and the delete below
            // removes 9 and 12.
            mdvcLowestIds[ k ] =
                ( ( Number )
                    executeQueryScalar( connection.getConnection(),
                            "SELECT MIN(" + mdvcFieldId + ") FROM " + mdvcTable + " WHERE " +
                            mdvcFieldFieldId + "=" + dialect.getIntegerConstant( mddFieldIds[ k ] ) +
                            " AND " + mdvcFieldTargetId + "=" + dialect.getIntegerConstant( 0 ), -1 )

            ).intValue();

            log.info( "For field " + mddFieldIds[ k ] + ": first character row is ID " + mdvcLowestIds[ k ] );

        }

        // Both minimums are computed before any row is deleted, so the deletes cannot affect which
        // row is kept.
        for( int k = 0; k < 2; k++ )
        {
            executeQueryIgnoreResult(
                    connection.getConnection(),
                    "DELETE FROM " + mdvcTable + " WHERE " +
                    mdvcFieldFieldId + "=" + dialect.getIntegerConstant( mddFieldIds[ k ] ) +
                    " AND " + mdvcFieldTargetId + "=" + dialect.getIntegerConstant( 0 ) +
                    " AND " + mdvcFieldId + ">" + dialect.getIntegerConstant( mdvcLowestIds[ k ] )
            );
        }
    }

    @Override
    public void upgradeDatabaseVersion20ToVersion21() {
        final IDatabaseDialect dialect = connection.getDialect();

        String reviewTableNormalized = dialect.getNormalizedTableName( "review" );
        // Adds the deadline column only when it is absent; existing reviews get
        // Engine.MIN_DATABASE_DATE as the default.
        if( !containsColumn( connection.getConnection(), reviewTableNormalized, "deadline" ) )
        {
            String[] sql = dialect.getSqlAddColumn( "review", "deadline", Date.class, null, Engine.MIN_DATABASE_DATE );
            executeQueryIgnoreResult( connection.getConnection(), sql );
        }
    }

    @Override
    public void upgradeDatabaseVersion23ToVersion24()
    {
        IDatabaseDialect dialect = connection.getDialect();

        // The same bounds, -256 to 1000000, are applied to both lineNumber columns through
        // getSqlModifyColumn.
        DataValidator validator = new DataValidator( -256, 1000000 );

        executeQueryIgnoreResult( connection.getConnection(), dialect.getSqlModifyColumn( "comment", "lineNumber", Integer.class, validator ) );
        executeQueryIgnoreResult( connection.getConnection(), dialect.getSqlModifyColumn( "defect", "lineNumber", Integer.class, validator ) );
    }

    @Override
    public void upgradeDatabaseVersion24ToVersion25()
    {
        // No upgrade operations for this version.
    }

    @Override
    public void upgradeDatabaseVersion25ToVersion26() {
        // We have a MetaDataDescription called "binary-file-patterns".  In order to allow for large amounts of this
        // data, it should be moved to its own table (metadatavaluestringbig)

        final IDatabaseDialect dialect = connection.getDialect();

        final String mddTable = dialect.getNormalizedTableName( "metadatadescription" );
        final String mddTableForFields = dialect.getNormalizedTableNameForFields( "metadatadescription" );
        final String mddFieldId = mddTableForFields + "_id";
        final String mddFieldTitle = mddTableForFields + "_title";

        try
        {
            // Reads the current System/binary-file-patterns value from metadatavaluestring. A null
            // result returns at the check below before any row is inserted, so nothing is created
            // when there is nothing to move.
            final String binaryFilePatterns = ( String ) executeMetaDataQueryScalar(
                    connection.getConnection(), "System", "binary-file-patterns", "metadatavaluestring", null );

            if(binaryFilePatterns == null) {
                //no need for upgrade if the value wasn't set
                return;
            }

            Integer mddId = null;

            final String mddFieldCategory = mddTableForFields + "_category";
            final String mddFieldDescription = mddTableForFields + "_description";
            final String mddFieldType = mddTableForFields + "_type";
            final String mddFieldMin = mddTableForFields + "_min";
            final String mddFieldMax = mddTableForFields + "_max";
            final String mddFieldSeq = mddTableForFields + "_seq";
            final String mddFieldRelated = mddTableForFields + "_related";
            final String mddFieldValidator = mddTableForFields + "_validator";

            // Inserts a type 'T' description named binary-file-patterns-big in category System,
            // with min 0, max 2000000000 and empty description and validator; the generated id
            // column is mddFieldId. The char '0' concatenated with "," becomes the text "0,", so
            // seq and related are written as unquoted zeros.
            mddId = connection.executeInsertStatement(
                    mddTable, mddFieldId,
                    "INSERT INTO " + mddTable +
                    	" (" + mddFieldTitle + "," + mddFieldDescription+ "," + mddFieldType+ "," +mddFieldMin + "," + mddFieldMax + "," +
                                mddFieldCategory + ","+mddFieldSeq + "," + mddFieldRelated+ "," + mddFieldValidator +  ")" +
                    " VALUES (" +
                        dialect.getStringConstant( "binary-file-patterns-big" ) + "," +
                        dialect.getStringConstant( "" ) + "," +
                        dialect.getStringConstant( 'T' ) + "," +
                        "0" + "," +
                        "2000000000" + "," +
                        dialect.getStringConstant( "System" ) + "," +
                        '0'+ "," +
                        '0'+ "," +
                        dialect.getStringConstant( "" ) +
                        ")"
                , false);

            // Without the new description id there is nothing to link the value row to, so the
            // step fails here instead of inserting an orphan value.
            if( mddId == null ) {
                throw new CollaboratorDatabaseException( "Could not create binary-file-patterns-big MetaDataDescription", null );
            }

            // Names for the big-value table follow the same normalization pattern as the
            // description table.
            final String mdvStringBigTable = dialect.getNormalizedTableName( "metadatavaluestringbig" );
            final String mdvStringBigTableForFields = dialect.getNormalizedTableNameForFields( "metadatavaluestringbig" );
            final String mdvStringBigFieldId = mdvStringBigTableForFields + "_id";
            final String mdvStringBigFieldValue = mdvStringBigTableForFields + "_value";
            final String mdvStringBigFieldTargetId = mdvStringBigTableForFields + "_targetId";
            final String mdvStringBigFieldFieldId = mdvStringBigTableForFields + "_fieldId";

            // Copies the old patterns string into the big-value table, linked to the new
            // description by fieldId and using target id 0. Nothing in this step deletes the
            // original metadatavaluestring row.
            dialect.executeInsertWithAutoIncrementId(connection, mdvStringBigTable, mdvStringBigFieldId,
                    "INSERT INTO " + mdvStringBigTable +
                        " (" + mdvStringBigFieldFieldId + "," + mdvStringBigFieldValue +  "," + mdvStringBigFieldTargetId + ")" +
                    " VALUES (" +
                        mddId + "," +
                        dialect.getStringConstant( binaryFilePatterns ) + "," +
                        '0' +
                    ")" );
        }
        catch( SQLException e )
        {
            // An SQLException from either insert is logged as fatal and rethrown wrapped, which
            // stops the upgrade at this step.
            log.fatal( "Could not upgrade from database version 25 to 26", e );
            throw new CollaboratorDatabaseException( e );
        }


    }

    @Override
    public void upgradeDatabaseVersion26ToVersion27()
    {
        final IDatabaseDialect dialect = connection.getDialect();

        // The guid column is added only when missing; its validator uses the three-integer
        // DataValidator form and an empty default.
        if( !containsColumn( connection.getConnection(), dialect.getNormalizedTableName( "user" ), "guid" ) )
        {
            final DataValidator validator = new DataValidator( 0, 32, 8 );

            final String[] sql = dialect.getSqlAddColumn( "user", "guid", String.class, validator, "" );
            executeQueryIgnoreResult( connection.getConnection(), sql );
        }
    }

    @Override
    public void upgradeDatabaseVersion27ToVersion28()
    {
    }

    @Override
    public void upgradeDatabaseVersion29ToVersion30()
    {
    }

    @Override
    public void upgradeDatabaseVersion30ToVersion31()
    {
        IDatabaseDialect dialect = connection.getDialect();

        // For all indexable fields, add an index for them in the database.  SQL errors where the table does not
        // exist or the index already exists are ignored.

        for( Class<? extends DataObjectBase<?,?>> clazz : Engine.getAllDataClasses() )
        {
            for( DataFieldInfo field : Engine.getFields( clazz ) )
            {
                if( field.getValidator() != null && field.getValidator().shouldIndex )
                {
                    // Fields not present at version 30 have no column yet, so indexing them here
                    // would fail.
                    if( !field.isPresentWhen(30) ) {
                        continue;  // skip columns that aren't in the database yet.
                    }

                    // The table base is derived from the class's fully qualified name through the
                    // dialect, not from a fixed table string.
                    String tableBase = dialect.getNormalizedTableNameForFields( clazz.getName() );
                    String addIndexSql = dialect.getSqlAddIndex( tableBase, field.getName(), field.getValidator() );
                    try{
                        executeQueryIgnoreResult( connection.getConnection(), addIndexSql );
                    }  //special case if the table isn't there, just keep going:
                    catch ( CollaboratorDatabaseException cde ) {
                        // Only two causes are tolerated: a missing table and a duplicate index
                        // name. Any other failure is rethrown, which abandons the remaining
                        // indexes. The first dialect check takes the cast SQLException, while the
                        // second takes the raw Throwable.
                        Throwable t = cde.getCause();
                        if ( t instanceof SQLException && dialect.isErrorTableDoesNotExist( (SQLException) t ) ) {
                            log.debug( "Table did not exist when upgrading: " + clazz.getName() );
                            //continue on
                        }
                        else if ( t instanceof SQLException && dialect.isErrorDuplicateIndexName( t ) ) {
                            log.debug( "Index already exists.  Ignoring." );
                            //continue on
                        }
                        else {
                            throw cde;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void upgradeDatabaseVersion31ToVersion32()
    {
        // Each category is resequenced on its own, so both start their numbering at 0.
        upgradeDatabaseVersion31Resequencer( "AdminReviewFields" );
        upgradeDatabaseVersion31Resequencer( "AdminDefectFields" );

    }

    /**
     * Collects the description ids of one category in query order and rewrites their seq values as
     * 0, 1, 2 and so on.
     */
    private void upgradeDatabaseVersion31Resequencer( String metaDataCategory )
    {
        // Renumber the sequence numbers of the category's entries consecutively from 0, in their current order

        IDatabaseDialect dialect = connection.getDialect();

        final String mddTable = dialect.getNormalizedTableName( "metadatadescription" );
        final String mddTableForFields = dialect.getNormalizedTableNameForFields( "metadatadescription" );
        final String mddFieldId = mddTableForFields + "_id";
        final String mddFieldSeq = mddTableForFields + "_seq";

        final List<Integer> mddIds = new ArrayList<Integer>();

        // Column 0 of each row is the description id and column 5 is its sequence number; the
        // query text comes from getDropdownValueQueryPre512 with its flag set to true.
        IQueryResultStream itr = executeQuery( connection.getConnection(), 10000, getDropdownValueQueryPre512( metaDataCategory, true ) );
        try
        {
            Object row[];
            // Reads rows until read returns null, then closes the stream in the finally block
            // whether or not a row fails to convert.
            while ( ( row = itr.read() ) != null )
            {
                // Values go through the dialect's converter, so driver-specific numeric types
                // become Integer before the range test.
                Integer rowId = dialect.convertSqlToInteger( row[ 0 ] );
                Integer seqNo = dialect.convertSqlToInteger( row[ 5 ] );

                // 99999 and above, and negative values, are excluded
                if( seqNo >= 0 && seqNo < 99999 )
                {
                    mddIds.add( rowId );
                }
            }
        }
        finally
        {
            itr.close();
        }

        // The counter increments after each update. For example, ids [12, 4, 30] in query order
        // get seq 0, 1 and 2. Rows whose seq was negative or 99999 and above are never collected,
        // so their values stay as they were.
        int startingSequenceNumber = 0;
        for(Integer mddId : mddIds)
        {
            executeQueryIgnoreResult( connection.getConnection(),
                "UPDATE " + mddTable +
                    " SET " + mddTable + '.' + mddFieldSeq + '=' + ( startingSequenceNumber++ ) +
                    " WHERE " + mddTable +  '.' + mddFieldId + '=' + mddId
            );
        }
    }

    @Override
    public void upgradeDatabaseVersion32ToVersion33()
    {
        IDatabaseDialect dialect = connection.getDialect();

        String tableVersion = dialect.getNormalizedTableName( "version" );
        // The new Character column defaults to the char code of FileSource.UNKNOWN.
        if( !containsColumn( connection.getConnection(), tableVersion, "localType" ) ) {
            // Add column as Character
            String[] sql = dialect.getSqlAddColumn( "version", "localType", Character.class, null, FileSource.UNKNOWN.getCharCode() );
            executeQueryIgnoreResult( connection.getConnection(), sql );
        }

        // Now we need to set all .localType to UNKNOWN
        String fieldLocalType = dialect.getNormalizedTableNameForFields( "version" ) + "_localtype";
        // The UPDATE below has no WHERE clause and runs even when the column already existed, so
        // every version row ends with localType UNKNOWN.
        String constFileUnknown = dialect.getStringConstant( FileSource.UNKNOWN.getCharCode().charValue() );

        String sql = "UPDATE " + tableVersion +
                " SET " + fieldLocalType + "=" + constFileUnknown;
        executeQueryIgnoreResult( connection.getConnection(), sql );
    }

    @Override
    public void upgradeDatabaseVersion33ToVersion34()
    {
    }

    @Override
    public void upgradeDatabaseVersion34ToVersion35()
    {
        // Add column "type"
        IDatabaseDialect dialect = connection.getDialect();
        String fieldText = dialect.getNormalizedTableNameForFields( "comment" ) + "_text";
        String fieldLineNumber = dialect.getNormalizedTableNameForFields( "comment" ) + "_linenumber";
        // Adds a four-character type column defaulting to "USER" when it is missing; the updates
        // below then reclassify matching comments.
        if( !containsColumn( connection.getConnection(), dialect.getNormalizedTableName( "comment" ), "type" ) )
        {
            String[] sql = dialect.getSqlAddColumn( "comment", "type", String.class, new DataValidator( 4, 4 ), "USER" );
            executeQueryIgnoreResult( connection.getConnection(), sql );
        }

        // The updates run in order and each overwrites matching rows. A comment with line number
        // -1 whose text also matches a later pattern ends with the later code, not NOTE.
        updateCommentTypeByContent( "NOTE", fieldLineNumber + "=" + dialect.getIntegerConstant( -1 ) );
        updateCommentTypeByContent( "ACPT", fieldText + " LIKE " + dialect.getStringConstant( "** Accepted **" ) );
        updateCommentTypeByContent( "MRED", fieldText + " LIKE " + dialect.getStringConstant( "**marked as read**" ) );
        updateCommentTypeByContent( "UPLD", fieldText + " LIKE " + dialect.getStringConstant( "** New version uploaded **" ) );
        // In these LIKE patterns % is the SQL wildcard. For example, "Created Defect D%: %"
        // matches "Created Defect D12: typo".
        updateCommentTypeByContent( "DNEW", fieldText + " LIKE " + dialect.getStringConstant( "Created Defect D%: %" ) );
        updateCommentTypeByContent( "DCHG", fieldText + " LIKE " + dialect.getStringConstant( "Updated Defect D%: %" ) );
        updateCommentTypeByContent( "DDEL", fieldText + " LIKE " + dialect.getStringConstant( "** Defect D% deleted **" ) );
        updateCommentTypeByContent( "DMFX", fieldText + " LIKE " + dialect.getStringConstant( "Marked defect fixed: D%" ) );
        updateCommentTypeByContent( "DMOP", fieldText + " LIKE " + dialect.getStringConstant( "Marked defect open: D%" ) );
        // Two different texts map to the same DMOP code, so both kinds of comment share one type
        // after the upgrade.
        updateCommentTypeByContent( "DMOP", fieldText + " LIKE " + dialect.getStringConstant( "No longer tracked externally: D%" ) );
        updateCommentTypeByContent( "DMEX", fieldText + " LIKE " + dialect.getStringConstant( "Tracked externally: D% as %" ) );
    }

    /**
     * The where fragment is inserted into the UPDATE verbatim, so callers must pass
     * already-rendered SQL built from dialect constants.
     */
    private void updateCommentTypeByContent(String typeCode, String where)
    {
        IDatabaseDialect dialect = connection.getDialect();
        String tableComment = dialect.getNormalizedTableName( "comment" );
        String fieldType = dialect.getNormalizedTableNameForFields( "comment" ) + "_type";

        String sqlTypeConstant = dialect.getStringConstant( typeCode );
        executeQueryIgnoreResult( connection.getConnection(), "UPDATE " + tableComment + " SET " + fieldType + "=" + sqlTypeConstant + " WHERE " + where );
    }

    @Override
    public void upgradeDatabaseVersion35ToVersion36()
    {
        // Replace the comment type code "DEDT" with "DCHG".

        IDatabaseDialect dialect = connection.getDialect();
        String tableComment = dialect.getNormalizedTableName( "comment" );
        String fieldType = dialect.getNormalizedTableNameForFields( "comment" ) + "_type";

        String sqlWrongCode = dialect.getStringConstant( "DEDT" );
        String sqlRightCode = dialect.getStringConstant( "DCHG" );

        // The dialect builds the equality test on the type column instead of writing it inline as
        // updateCommentTypeByContent does. The update then replaces every DEDT code with DCHG.
        String sqlFieldIsWrong = dialect.getStringComparisonExpression( fieldType, "=", sqlWrongCode );
        executeQueryIgnoreResult( connection.getConnection(), "UPDATE " + tableComment + " SET " + fieldType + "=" + sqlRightCode + " WHERE " + sqlFieldIsWrong );
    }
}
