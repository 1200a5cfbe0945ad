/*
 * Builds SQL for maintenance, archiving, row statistics and schema upgrades, and runs it over the
 * shared connection. Most methods first get the IDatabaseDialect from connection, which normalizes
 * table and field names and renders constants. They then pass the finished string to the query
 * helpers executeQuery, executeQueryScalar, executeQueryIgnoreResult or updateOrDeleteRowsByIds.
 * Text and metadata searches, local file paths and action-item assignment data are not built here;
 * they are forwarded unchanged to storedProcsByQueryInterface. Both fields must be assigned before
 * the methods that use them are called, and each upgrade method issues its own independent
 * statements.
 */
package com.welvitro.ccollab.database;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LicenseCountReached;
import com.welvitro.ccollab.datamodel.QueryCollaboratorStoredProcedures;
import com.welvitro.ccollab.diagnostics.IDiagnosticRunner;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.DialectTable;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.util.Strings;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Collaborator-specific stored procedures
 */
public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures
{
    /**
     * Supplies both the dialect and the JDBC connection for all SQL built in this class, so it
     * must be set before any of those methods runs.
     */
    protected DatabaseConnection connection;
    /**
     * Target of the search, local-path and action-item methods, which only forward their arguments
     * and return its stream; it must be assigned before they are called.
     */
    QueryCollaboratorStoredProcedures storedProcsByQueryInterface;

    /**
     * Deletes every ReviewChecklistItem row of one review. The single id is wrapped in a
     * one-element list so it can go through updateOrDeleteRowsByIds, with the template's {0}
     * marking where the id list goes; for reviewId 42 the condition selects rows whose review id
     * is in the list (42).
     */
    public void removeOldItemsFromReviewChecklistItem(Integer reviewId) {
        IDatabaseDialect dialect = connection.getDialect();

        // Names go through the dialect because stored names differ by database; the field lookup
        // is given the already normalized table name.
        String reviewItemTable = dialect.getNormalizedTableName("ReviewChecklistItem");
        String reviewIdField = dialect.getNormalizedFieldName(reviewItemTable, "reviewId");

        List<Integer> ids = new ArrayList<Integer>(1);
        ids.add(reviewId);
        updateOrDeleteRowsByIds("DELETE FROM " + reviewItemTable + " WHERE " + reviewIdField + " IN ( {0} )", ids);
    }

    /**
     * Same pattern as the review variant, but clears the ChecklistItem rows of one checklist id.
     */
    public void removeOldItemsFromChecklistItem(Integer checklistId) {
        IDatabaseDialect dialect = connection.getDialect();

        String checklistItemTable = dialect.getNormalizedTableName("ChecklistItem");
        String checklistIdField = dialect.getNormalizedFieldName(checklistItemTable, "checklistId");

        List<Integer> ids = new ArrayList<Integer>(1);
        ids.add(checklistId);
        updateOrDeleteRowsByIds("DELETE FROM " + checklistItemTable + " WHERE " + checklistIdField + " IN ( {0} )", ids);
    }

    /**
     * Finds subscriptions whose author id is 0 and whose file pattern is the empty string, reports
     * the outcome to the diagnostic runner and returns the number counted before deletion.
     */
    public int removeInvalidSubscriptions(IDiagnosticRunner runner) {
        IDatabaseDialect dialect = connection.getDialect();
        String subscriptionTable = dialect.getNormalizedTableName("subscription");
        String subscriptionIdField = dialect.getNormalizedFieldName(subscriptionTable, "id");

        String authorIdField = dialect.getNormalizedFieldName(subscriptionTable, "authorid");
        String filePatternField = dialect.getNormalizedFieldName(subscriptionTable, "filePattern");

        // One WHERE text, using alias s, is shared by the count and the delete so both address the
        // same rows; the pattern test goes through the dialect's string comparison instead of a
        // plain equals.
        String whereClause = "WHERE ( + s." + authorIdField + " = " + dialect.getIntegerConstant(0) + ") AND " +
                dialect.getStringComparisonExpression("s." + filePatternField, "=", dialect.getStringConstant(""));

        // first, count ... how many
        String sqlSelect = "SELECT COUNT( s." + subscriptionIdField + " )" +
                " FROM " + subscriptionTable + " s " +
                whereClause;

        // COUNT yields one numeric value, read through Number because JDBC drivers may return it
        // as different numeric types.
        Object result = executeQueryScalar(connection.getConnection(), sqlSelect, 0);
        int numDelete = ((Number) result).intValue();

        // When nothing matches, no DELETE is issued and the check is recorded as a success.
        if (numDelete == 0) {
            runner.registerDiagnosticCompletion("Invalid Subscriptions", IDiagnosticRunner.Result.SUCCESS, "No invalid subscriptions found");
            return 0;
        }

        // otherwise, let's delete the items
        String sqlDelete = "DELETE FROM " + subscriptionTable + " s " + whereClause;
        // The delete result is ignored, so the number reported and returned is the earlier count,
        // not a row count from the driver.
        executeQueryIgnoreResult(connection.getConnection(), sqlDelete);

        // Finding any invalid subscription is recorded as a FAILURE result even though the rows
        // are now removed; with 3 rows the message reads Found and removed 3 invalid
        // subscriptions.
        runner.registerDiagnosticCompletion("Invalid Subscriptions", IDiagnosticRunner.Result.FAILURE, "Found and removed " + numDelete + " invalid subscriptions");

        return numDelete;
    }

    /**
     * Streams the values chosen by getArchiveAttachmentsQuery, passing the dialect's maximum as
     * the row limit.
     */
    @Override
    public IQueryResultStream queryArchivableAttachments(Date thresholdDate) {
        IDatabaseDialect dialect = connection.getDialect();
        String query = getArchiveAttachmentsQuery(thresholdDate);
        return executeQuery(connection.getConnection(), dialect.getMaximumLimit(), query);
    }

    /**
     * Selects each distinct MetaDataValueString value, aliased archivable, whose description has
     * category ReviewAttachments and whose review's latest activity started before the threshold.
     * The threshold goes from milliseconds to whole seconds to match startsecs: 1,700,000,500 ms
     * gives 1,700,000. A review with no activity gets no la row, so its starttime is null, the
     * less-than test is not true and its attachments are left out.
     */
    protected String getArchiveAttachmentsQuery(Date thresholdDate) {
        IDatabaseDialect dialect = connection.getDialect();

        // DialectTable pairs a normalized table name with an alias, so getFieldWithAlias and
        // getNameWithAlias give the alias-qualified references used in the joins.
        DialectTable mdvsTable = new DialectTable(dialect, "MetaDataValueString");
        mdvsTable.setAlias("mdvs");

        DialectTable mddTable = new DialectTable(dialect, "MetaDataDescription");
        mddTable.setAlias("mdd");

        DialectTable reviewTable = new DialectTable(dialect, "Review");
        reviewTable.setAlias("r");

        StringBuilder query = new StringBuilder( 100 );

        Strings.build( query, new Object[]{
                "SELECT DISTINCT ", mdvsTable.getFieldWithAlias( "value" ), " archivable",
                " FROM ", mdvsTable.getNameWithAlias(),
                " INNER JOIN ", mddTable.getNameWithAlias(),
                "  ON ", mdvsTable.getFieldWithAlias( "fieldid" ), " = ", mddTable.getFieldWithAlias( "id" ),
                " INNER JOIN ", reviewTable.getNameWithAlias(),
                "  ON ", mdvsTable.getFieldWithAlias( "targetid" ), " = ", reviewTable.getFieldWithAlias( "id" ),
                " LEFT JOIN (", getLastActivityQuery( dialect ) ,") la ",
                "  ON ", reviewTable.getFieldWithAlias( "id" ), " = la.reviewid ",
                " WHERE ",  mddTable.getFieldWithAlias( "category" ), " = 'ReviewAttachments' ",
                "  AND la.starttime < ", dialect.getLongConstant( thresholdDate.getTime() / 1000 )
        } );

        return query.toString();
    }

    /**
     * Derived table giving, per review id, the largest activity startsecs as starttime; it is
     * joined as la on la.reviewid and filtered on la.starttime, so both column aliases must stay
     * as written.
     */
    protected String getLastActivityQuery( IDatabaseDialect dialect ) {
        StringBuilder query = new StringBuilder( 100 );
        DialectTable activityTable = new DialectTable( dialect, "Activity" );
        activityTable.setAlias( "a" );

        Strings.build( query, new Object[]{ "SELECT MAX( ", activityTable.getFieldWithAlias( "startsecs" ), " )  starttime,",
            "   ", activityTable.getFieldWithAlias( "reviewid" ), " reviewid",
            " FROM ", activityTable.getNameWithAlias(),
            " GROUP BY " , activityTable.getFieldWithAlias("reviewid")
        } );

        return query.toString();
    }

    /**
     * Counts the distinct content md5 values that getArchiveQuery selects; the countOnly form
     * returns a single numeric row.
     */
    public Integer queryCountArchivableVersions( Date thresholdDate ) {
        // first, get a scalar count
        String query = getArchiveQuery(thresholdDate, true);
        
        Object result = executeQueryScalar(connection.getConnection(), query, 0);
        return ((Number) result).intValue(); // and, we have our count
    }

    /**
     * Returns the distinct archivable content md5 values as a stream, passing the dialect's
     * maximum as the row limit.
     */
    public IQueryResultStream queryArchivableVersions( int maxResults, Date thresholdDate )
    {
		String query = getArchiveQuery(thresholdDate, false);
		
		IDatabaseDialect dialect = connection.getDialect();
        return executeQuery( connection.getConnection(), dialect.getMaximumLimit(), query );
	}

    /**
     * A content md5 qualifies only if it is the md5 of a version in a changelist joined to a
     * review, or of that version's predecessor, and none of the left-joined subqueries a to e
     * contain it. The IS NULL tests at the end turn each left join into an exclusion. countOnly
     * changes only the SELECT head, so both forms share the same filtering.
     */
    private String getArchiveQuery( Date thresholdDate, boolean countOnly )
    {
        IDatabaseDialect dialect = connection.getDialect();
        // Join-table columns are written as this normalized name plus a suffix, such as
        // _changelistid, so the name serves both as the table and as the column prefix.
        String jrcTable = dialect.getNormalizedTableName("joinreviewchangelist");

        StringBuilder query = new StringBuilder( 4096 );
        
        if( countOnly ) {
            query.append( "SELECT COUNT( DISTINCT v.version_contentmd5 ) FROM version v \n" );
        }
        else {
            query.append( "SELECT DISTINCT v.version_contentmd5 FROM version v \n" );
        }
        query.append(" INNER JOIN ( \n" );
        // reviewed_versions pairs each reviewed version's md5 with its predecessor's md5; the
        // predecessor comes from a left join, so previous_md5 is null for a version without one
        // and only the current_md5 match can apply.
        query.append("  SELECT DISTINCT cv.version_contentmd5 current_md5, pv.version_contentmd5 previous_md5 \n" );
        query.append("  FROM version cv \n" );
        query.append("  LEFT OUTER JOIN version pv \n"); // associate the previous version with its md5
        query.append("  ON cv.version_prevversionid = pv.version_id \n");
        query.append("  INNER JOIN " + jrcTable + " j \n"); // associate the current version with its review
        query.append("  ON cv.version_changelistid = j." + jrcTable + "_changelistid \n");
        query.append(" ) reviewed_versions \n"); 
        query.append(" ON (v.version_contentmd5 = reviewed_versions.current_md5 \n" ); // associate the version md5 to current md5 of reviewed version
        query.append("     OR " + dialect.getStringComparisonExpression( "v.version_contentmd5", "=", "reviewed_versions.previous_md5" ) +"\n" ); // associate the version md5 to the previous md5 of reviewed version
        query.append("  ) \n" );
        // a: md5s of versions in changelists linked to any review created after the threshold.
        query.append(" LEFT JOIN (\n");
        query.append("  SELECT DISTINCT v.version_contentmd5 FROM\n");
        query.append("   version v\n");
        query.append("   INNER JOIN " + jrcTable + " j ON v.version_changelistid = j." + jrcTable + "_changelistid\n");
        query.append("   INNER JOIN review r ON j." + jrcTable + "_reviewid = r.review_id\n");
        query.append("  WHERE\n");
        query.append("   r.review_creationdate > ").append(dialect.getDatetimeConstant(thresholdDate)).append( " ) a\n");
        query.append(" ON v.version_contentmd5 = a.version_contentmd5\n");

        // b: md5s of versions whose direct successor is in a changelist linked to a review created
        // after the threshold, so a predecessor that a recent review still builds on is excluded.
        query.append(" LEFT JOIN (\n");
        query.append("  SELECT DISTINCT vp.version_contentmd5 FROM\n");
        query.append("   version vp\n");
        query.append("   INNER JOIN version vc ON vc.version_prevversionid = vp.version_id\n"); // associate previous versions
        query.append("   INNER JOIN " + jrcTable + " j ON vc.version_changelistid = j." + jrcTable + "_changelistid\n");
        query.append("   INNER JOIN review r ON j." + jrcTable + "_reviewid = r.review_id\n");
        query.append("  WHERE\n");
        query.append("   r.review_creationdate > ").append(dialect.getDatetimeConstant(thresholdDate)).append(") b\n");
        query.append(" ON v.version_contentmd5 = b.version_contentmd5\n");

        // c: like a, but keyed on activity; md5s of versions whose review has activity starting
        // after the threshold, compared in seconds because the threshold's milliseconds are
        // divided by 1000.
        query.append(" LEFT JOIN (\n");
        query.append("  SELECT DISTINCT v.version_contentmd5 FROM\n");
        query.append("   version v\n");
        query.append("   INNER JOIN " + jrcTable + " j ON v.version_changelistid = j." + jrcTable + "_changelistid\n");
        query.append("   INNER JOIN activity a ON j." + jrcTable + "_reviewid = a.activity_reviewid\n");
        query.append("  WHERE a.activity_startsecs > ").append(dialect.getLongConstant(thresholdDate.getTime()/1000)).append(") c\n");
        query.append(" ON v.version_contentmd5 = c.version_contentmd5\n");

        query.append(" LEFT JOIN (\n");
        query.append("  SELECT DISTINCT vp.version_contentmd5 FROM\n");
        query.append("   version vp\n");
        query.append("   INNER JOIN version vc ON vc.version_prevversionid = vp.version_id\n");
        // d: joins on the successor's changelist, as b does, and keeps md5s of versions whose
        // successor's review has activity after the threshold.
        query.append("   INNER JOIN " + jrcTable + " j ON vc.version_changelistid = j." + jrcTable + "_changelistid\n");
        query.append("   INNER JOIN activity a ON j." + jrcTable + "_reviewid = a.activity_reviewid\n");
        query.append("  WHERE a.activity_startsecs > ").append(dialect.getLongConstant(thresholdDate.getTime()/1000)).append(") d\n");
        query.append(" ON v.version_contentmd5 = d.version_contentmd5\n");

        // e: md5s of versions in any changelist dated after the threshold, whether or not
        // reviewed.
        query.append(" LEFT JOIN (\n");
        query.append("  SELECT DISTINCT v.version_contentmd5 FROM\n");
        query.append("   version v\n");
        query.append("   INNER JOIN changelist c ON v.version_changelistid = c.changelist_id \n");
        query.append("  WHERE\n");
        query.append("   c.changelist_date > ").append(dialect.getDatetimeConstant(thresholdDate)).append(") e\n");
        query.append(" ON v.version_contentmd5 = e.version_contentmd5\n");
        // Example: an md5 used only by a version reviewed in an old review, with no later activity
        // and an old changelist, matches nothing in a to e, so all five columns are null and it is
        // returned; one activity after the threshold on that review puts it into c and drops it.
        query.append(" WHERE\n");
        query.append("  a.version_contentmd5 IS NULL AND\n");
        query.append("  b.version_contentmd5 IS NULL AND\n");
        query.append("  c.version_contentmd5 IS NULL AND\n");
        query.append("  d.version_contentmd5 IS NULL AND\n");
        query.append("  e.version_contentmd5 IS NULL\n");

        return query.toString();
    }

    /**
     * Counts all rows in the table the dialect maps clazz to.
     */
    @Override
    public Number queryNumRows( String clazz ) {
        String tableNameRoot = connection.getDialect().getNormalizedTableName(clazz);
        return (Number)executeQueryScalar(connection.getConnection(), "SELECT COUNT(*) FROM " + tableNameRoot, 0);
    }

    /**
     * Smallest value of the table's id column, whose name is the dialect's field prefix for clazz
     * plus _id; a prefix of review gives review_id.
     */
    @Override
    public Number queryMinId( String clazz ) {
        String tableNameRoot = connection.getDialect().getNormalizedTableName(clazz);
        String tableFieldName = connection.getDialect().getNormalizedTableNameForFields(clazz);
        String id_field = tableFieldName + "_id";
        return (Number)executeQueryScalar(connection.getConnection(), "SELECT MIN(" + id_field + ") FROM " + tableNameRoot, 0);
    }

    /**
     * Mirror of queryMinId, using MAX over the same derived id column.
     */
    @Override
    public Number queryMaxId( String clazz ) {
        String tableNameRoot = connection.getDialect().getNormalizedTableName(clazz);
        String tableFieldName = connection.getDialect().getNormalizedTableNameForFields(clazz);
        String id_field = tableFieldName + "_id";
        return (Number)executeQueryScalar(connection.getConnection(), "SELECT MAX(" + id_field + ") FROM " + tableNameRoot, 0);
    }

    /**
     * This and the following forwarding methods, down to queryAssignmentDataForActionItems, build
     * no SQL here; each passes its arguments unchanged to storedProcsByQueryInterface and returns
     * that stream.
     */
    public IQueryResultStream querySearchReviewText(int maxResults, String substring )
    {
        return storedProcsByQueryInterface.querySearchReviewText( maxResults, substring );
    }

    public IQueryResultStream querySearchVersionText(int maxResults, String substring, boolean isReviewLinkRequired )
    {
        return storedProcsByQueryInterface.querySearchVersionText( maxResults, substring, isReviewLinkRequired );
    }

    public IQueryResultStream querySearchChangelistText(int maxResults, String substring, boolean isReviewLinkRequired )
    {
        return storedProcsByQueryInterface.querySearchChangelistText( maxResults, substring, isReviewLinkRequired );
    }

    public IQueryResultStream querySearchCommentText(int maxResults, String substring )
    {
        return storedProcsByQueryInterface.querySearchCommentText( maxResults, substring );
    }

    public IQueryResultStream querySearchDefectText(int maxResults, String substring )
    {
        return storedProcsByQueryInterface.querySearchDefectText( maxResults, substring );
    }

    public IQueryResultStream querySearchMetaDataString(int maxResults, Class targetDataClass, String category, String title, String substring )
    {
        return storedProcsByQueryInterface.querySearchMetaDataString( maxResults, targetDataClass, category, title, substring );
    }

    public IQueryResultStream querySearchMetaDataBigString(int maxResults, Class targetDataClass, String category, String title, String substring )
    {
        return storedProcsByQueryInterface.querySearchMetaDataBigString( maxResults, targetDataClass, category, title, substring );
    }

    public IQueryResultStream querySearchMetaDataSelect(int maxResults, Class targetDataClass, String category, String title, String substring )
    {
        return storedProcsByQueryInterface.querySearchMetaDataSelect( maxResults, targetDataClass, category, title, substring );
    }

    public IQueryResultStream queryLocalFilePaths(int maxResults, Integer reviewId, String hostGuid) {
        return storedProcsByQueryInterface.queryLocalFilePaths(maxResults, reviewId, hostGuid);
    }

    public IQueryResultStream queryAssignmentDataForActionItems(int maxResults, int userId) {
        return storedProcsByQueryInterface.queryAssignmentDataForActionItems( maxResults, userId );
    }

    /**
     * Lists each distinct custom field template id referenced by reviews, one row per id, with the
     * dialect's maximum row limit.
     */
    public IQueryResultStream queryUsedReviewTemplates() {
        IDatabaseDialect dialect = connection.getDialect();

        StringBuilder sql = new StringBuilder( 300 );
	    String reviewTable = dialect.getNormalizedTableName("review");
	    String ruleTemplateField = dialect.getNormalizedFieldName(reviewTable, "customfieldtemplateid");

        sql.append("SELECT DISTINCT " + ruleTemplateField + "\n");
        sql.append("FROM " + reviewTable + "\n");

        return executeQuery( connection.getConnection(), dialect.getMaximumLimit(), sql.toString());
    }

    /**
     * Lists each distinct role id referenced by review templates, built the same way as
     * queryUsedReviewTemplates.
     */
    public IQueryResultStream queryUsedRoleTemplates() {
        IDatabaseDialect dialect = connection.getDialect();

        StringBuilder sql = new StringBuilder( 300 );
	    String reviewTemplateTable = dialect.getNormalizedTableName("reviewtemplate");
	    String RoleIdField = dialect.getNormalizedFieldName(reviewTemplateTable, "roleid");

        sql.append("SELECT DISTINCT " + RoleIdField + "\n");
        sql.append("FROM " + reviewTemplateTable + "\n");

        return executeQuery( connection.getConnection(), dialect.getMaximumLimit(), sql.toString());
    }

    /**
     * Counts rows whose action date lies between startDate and endDate; both bounds are inclusive
     * because the test uses >= and <=, and the dialect renders both dates as date constants.
     */
    public Number getLicenseCountReachedForPeriod(Date startDate, Date endDate) {
        IDatabaseDialect dialect = connection.getDialect();

        String tableName = dialect.getNormalizedTableName(LicenseCountReached.class.toString());
        String actionDateField = dialect.getNormalizedFieldName(tableName, "actionDate");

        return (Number) executeQueryScalar(connection.getConnection(),
                    "SELECT COUNT(*) FROM " + tableName + " " +
                     "WHERE " + actionDateField + " >= " + dialect.getDateConstant(startDate) + " AND " + actionDateField + " <= " + dialect.getDateConstant(endDate),
                0);
    }

    /**
     * Renames the legacy defect and review metadata titles to display titles and sets their sort
     * sequence. Each UPDATE matches on both type and old title, so after one run the old titles no
     * longer exist and a second run changes no rows.
     */
    public void upgradeDatabaseVersion2ToVersion3() {
        IDatabaseDialect dialect = connection.getDialect();
        String metadatadescriptionTable = dialect.getNormalizedTableName("metadatadescription");

        // change the title of all defect severity descriptions
        String sql = "UPDATE " + metadatadescriptionTable + " SET " +
            "metadatadescription_title=" + dialect.getStringConstant("Severity") + ", " +
            "metadatadescription_seq=" + dialect.getIntegerConstant(1) + " WHERE " +
            "metadatadescription_type=" + dialect.getStringConstant("B") + " AND " +
            "metadatadescription_title=" + dialect.getStringConstant("defectSeverity");
        executeQueryIgnoreResult(connection.getConnection(), sql);

        // change the title of all defect type descriptions
        sql = "UPDATE " + metadatadescriptionTable + " SET " +
            "metadatadescription_title=" + dialect.getStringConstant("Type") + ", " +
            "metadatadescription_seq=" + dialect.getIntegerConstant(2) + " WHERE " +
            "metadatadescription_type=" + dialect.getStringConstant("B") + " AND " +
            "metadatadescription_title=" + dialect.getStringConstant("defectType");
        executeQueryIgnoreResult(connection.getConnection(), sql);

        // change the title of all review purpose descriptions
        sql = "UPDATE " + metadatadescriptionTable + " SET " +
            "metadatadescription_title=" + dialect.getStringConstant("Purpose") + ", " +
            "metadatadescription_seq=" + dialect.getIntegerConstant(1) + " WHERE " +
            "metadatadescription_type=" + dialect.getStringConstant("S") + " AND " +
            "metadatadescription_title=" + dialect.getStringConstant("reviewPurpose");
        executeQueryIgnoreResult(connection.getConnection(), sql);

        // change the title of all review overview descriptions
        sql = "UPDATE " + metadatadescriptionTable + " SET " +
            "metadatadescription_title=" + dialect.getStringConstant("Overview") + ", " +
            "metadatadescription_seq=" + dialect.getIntegerConstant(2) + " WHERE " +
            "metadatadescription_type=" + dialect.getStringConstant("T") + " AND " +
            "metadatadescription_title=" + dialect.getStringConstant("reviewOverview");
        executeQueryIgnoreResult(connection.getConnection(), sql);
    }

    /**
     * Adds the validator column to metadatadescription; the dialect builds the add-column
     * statement and receives the data object class, which Engine.getDataObjectClass resolves by
     * name.
     */
    public void upgradeDatabaseVersion3ToVersion4( Engine engine ) throws CollaboratorDatabaseException {
        Class classMetaDataDescriptionData = com.welvitro.ccollab.datamodel.Engine.getDataObjectClass("com.welvitro.ccollab.datamodel.MetaDataDescriptionData");
        IDatabaseDialect dialect = connection.getDialect();
        executeQueryIgnoreResult(connection.getConnection(), dialect.getSqlAddColumn("metadatadescription", "validator", classMetaDataDescriptionData, null, "" ));
    }

    /**
     * Creates indexes on version_contentmd5 and version_prevversionid, the columns the archive
     * query joins and matches on.
     */
    public void upgradeDatabaseVersion4ToVersion5() {
        IDatabaseDialect dialect = connection.getDialect();
        String versionTable = dialect.getNormalizedTableName("version");

        String sql = "CREATE INDEX version_contentmd5 ON " + versionTable + " ( version_contentmd5 )";
        executeQueryIgnoreResult(connection.getConnection(), sql);

        sql = "CREATE INDEX version_prevversionid ON " + versionTable + " ( version_prevversionid )";
        executeQueryIgnoreResult(connection.getConnection(), sql);
    }

    /**
     * Inserts a phase row titled Cancelled through executeInsertStatement, which gets the id field
     * name alongside the statement. A SQLException is logged as fatal and rethrown wrapped in
     * CollaboratorDatabaseException, so the caller sees the upgrade fail.
     */
    public void upgradeDatabaseVersion6ToVersion7() throws CollaboratorDatabaseException {
        IDatabaseDialect dialect = connection.getDialect();

        String phaseTable = dialect.getNormalizedTableName("phase");
        String phaseTableForFields = dialect.getNormalizedTableNameForFields("phase");
        String idField = dialect.getNormalizedFieldName(phaseTableForFields, "id");
        String titleField = dialect.getNormalizedFieldName(phaseTableForFields, "title");

        String titleConstant = dialect.getStringConstant("Cancelled");
        try {
            // Strings.substitute fills {0}, {1} and {2} in order with the table name, the title
            // field and the title constant; only the title column is listed, and the id field is
            // passed separately.
            connection.executeInsertStatement(phaseTable, idField, Strings.substitute("INSERT INTO {0} ({1}) VALUES ({2})", new String[]{phaseTable, titleField, titleConstant}), false);
        } catch (SQLException e) {
            log.fatal("Could not upgrade from database version 6 to 7", e);
            throw new CollaboratorDatabaseException(e);
        }


    }

    /**
     * Shared logger, used here to record a failed 6 to 7 upgrade before the exception is rethrown.
     */
    private static final Log log = LogFactory.getLog(AbstractCollaboratorStoredProcedures.class);


}
