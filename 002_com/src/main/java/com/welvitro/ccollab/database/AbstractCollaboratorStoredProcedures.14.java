/*
 * Holds the database upgrade steps, one method per pair of schema versions. Each step rewrites the
 * stored schema or data by adding columns, indexes or tables, dropping tables, or running SQL
 * built from table and field names normalized by the connection's dialect. All steps share the
 * connection field, and some also use the engine field, so both must be set before any step runs.
 * Later steps rely on earlier ones: 723→724 writes the rejReason column that 722→723 adds. Most
 * failures are logged as fatal and rethrown as CollaboratorDatabaseException; the only exception
 * is the table drop in 610→611, which just logs a warning.
 */
package com.welvitro.ccollab.database;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupAdmins;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.LabeledLocation;
import com.welvitro.ccollab.datamodel.LoginTicket;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataValue;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.ReviewEvent;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.SpreadsheetCell;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.DialectTable;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.streams.TypedInputStreamUtils;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each upgrade step pulls its IDatabaseDialect from the connection, so quoting, constants, index
 * and column SQL follow the backing database rather than being written here.
 */
public abstract class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures
{
    /**
     * Shared by every step: its dialect normalizes names and builds constants, and its JDBC
     * connection runs each statement.
     */
    protected DatabaseConnection connection;
    /**
     * Used to create data classes (613, 811) and, in 722→723, to read the system globals' reject
     * reasons.
     */
    protected Engine engine;

    /**
     * Fatal entries precede every rethrown failure; the tolerated drop failure in 610→611 is only
     * a warning.
     */
    private static final Log log = LogFactory.getLog(AbstractCollaboratorStoredProcedures.class);

    @Override
    public void upgradeDatabaseVersion537ToVersion538()
    {
        // Rewrites reportFilter rows whose parameter name is ChangelistId so that their default
        // value is empty and their class name is the FilterString class.
        final IDatabaseDialect dialect = connection.getDialect();
        final String reportFilterTable = dialect.getNormalizedTableName("reportFilter");
        final String reportFilterTableFields = dialect.getNormalizedTableNameForFields("reportFilter");
        final String constantFieldDefaultValue = dialect.getStringConstant("");
        final String constantFilterString = dialect.getStringConstant("com.welvitro.ccollab.report.FilterString");
        final String constantChangelistId = dialect.getStringConstant("ChangelistId");

        // Strings.substitute replaces each {n} with the nth array element: with table T and field
        // prefix P, "{0}.{1}_classname" becomes "T.P_classname", and {2} to {4} are dialect-quoted
        // string constants.
        final String sql = Strings.substitute("UPDATE {0} SET {0}.{1}_defaultvalue={2}, {0}.{1}_classname={3}" +
                " WHERE {0}.{1}_parametername={4}", new String[] {
                reportFilterTable, reportFilterTableFields, constantFieldDefaultValue, constantFilterString,
                constantChangelistId });

        // The update count is ignored, so no matching rows is not treated as an error.
        executeQueryIgnoreResult(connection.getConnection(), sql);
    }

    @Override
    public void upgradeDatabaseVersion538ToVersion539() throws CollaboratorDatabaseException
    {
        // The final argument is the value for the new column and matches the declared Integer
        // type.
        addColumnIfNotAlreadyExists("version", "changelistCommitId", Integer.class,
                Version.CHANGELIST_COMMIT_ID_DATA_VALIDATOR, 0);
    }

    /**
     * Empty: there is no schema or data change for this version pair.
     */
    @Override
    public void upgradeDatabaseVersion539ToVersion540()
    {
        //we don't do anything here
    }

    @Override
    public void upgradeDatabaseVersion600ToVersion601()
    {
        // Existing descriptions get perUser 'N'. Each of the five metadata value tables gets a
        // userId column with 0.
        addColumnIfNotAlreadyExists("metadatadescription", "perUser", Character.class, MetaDataDescription.PER_USER_DATA_VALIDATOR, 'N');
        addColumnIfNotAlreadyExists("metadatavaluecharacter", "userId", Integer.class, MetaDataValue.USER_ID_VALIDATOR, 0);
        addColumnIfNotAlreadyExists("metadatavaluedate", "userId", Integer.class, MetaDataValue.USER_ID_VALIDATOR, 0);
        addColumnIfNotAlreadyExists("metadatavalueinteger", "userId", Integer.class, MetaDataValue.USER_ID_VALIDATOR, 0);
        addColumnIfNotAlreadyExists("metadatavaluestring", "userId", Integer.class, MetaDataValue.USER_ID_VALIDATOR, 0);
        addColumnIfNotAlreadyExists("metadatavaluestringbig", "userId", Integer.class, MetaDataValue.USER_ID_VALIDATOR, 0);
    }

    @Override
    public void upgradeDatabaseVersion601ToVersion602()
    {
        try
        {
            // The phase table is dropped by its dialect-normalized name; an SQLException aborts
            // the upgrade after a fatal log.
            connection.deleteTable(connection.getDialect().getNormalizedTableName("phase"));
        }
        catch (SQLException e)
        {
            log.fatal("Failure upgrading from database version 601 to 602", e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    @Override
    public void upgradeDatabaseVersion602ToVersion603()
    {
        // Existing comments receive the SENT publish-state code, and existing roles receive the
        // SELF redact-privilege code.
        addColumnIfNotAlreadyExists("comment", "publishState", String.class, Comment.PUBLISH_STATE_VALIDATOR, PublishState.SENT.getCode());
        addColumnIfNotAlreadyExists("role", "redactCommentPrivileges", Character.class, Role.REDACT_COMMENT_PRIVILEGES_VALIDATOR, Role.RedactPrivilege.SELF.getCode());
    }

    @Override
    public void upgradeDatabaseVersion603ToVersion604()
    {
        IDatabaseDialect dialect = getDatabaseDialect();
        // The dialect builds the index statement for activity.startdate; the label passed next
        // names the indexed column.
        String addIndexSql = dialect.getSqlAddIndex("activity", "startdate");
        quietExecuteAddIndex(dialect, addIndexSql, "Activity.startDate");
    }

    @Override
    public void upgradeDatabaseVersion604ToVersion605()
    {
        // Creates the GroupAdmins table tagged with version 605; the 607 and 608 steps pass true
        // for the same flag.
        createNewTable(GroupAdmins.class, false, 605);
    }

    @Override
    public void upgradeDatabaseVersion605ToVersion606()
    {
        // Builds the compound indexes associated with version 605.
        createComplexIndexes(605);
    }

    @Override
    public void upgradeDatabaseVersion606ToVersion607()
    {
        createNewTable(LabeledLocation.class, true, 607);
    }

    @Override
    public void upgradeDatabaseVersion607ToVersion608()
    {
        createNewTable(ReviewEvent.class, true, 608);
    }

    @Override
    public void upgradeDatabaseVersion608ToVersion609()
    {
        // Nothing to upgrade in this version.
    }

    @Override
    public void upgradeDatabaseVersion609ToVersion610()
    {
        // Some metadata integer values of select fields have fieldIds pointing to
        // the wrong field; point them back to the field their select item belongs to.

        // Find the metadatavalues we need to fix
        // check if this is a Select Single/Multi click field
        // fix the metadatavalueinteger fieldId to point to the proper listbox field

        IDatabaseDialect dialect = connection.getDialect();
        // The three table and column sets are each built from the dialect prefix plus a fixed
        // suffix, so the SQL matches the database's naming.
        String mdviTable = dialect.getNormalizedTableName("metadatavalueinteger");
        String mdviColumnPrefix = dialect.getNormalizedTableNameForFields("metadatavalueinteger");
        String mdviColumnId = mdviColumnPrefix + "_id";
        String mdviColumnFieldId = mdviColumnPrefix + "_fieldId";
        String mdviColumnValue = mdviColumnPrefix + "_value";

        String mdsiTable = dialect.getNormalizedTableName("metadataselectitem");
        String mdsiColumnPrefix = dialect.getNormalizedTableNameForFields("metadataselectitem");
        String mdsiColumnId = mdsiColumnPrefix + "_id";
        String mdsiColumnFieldId = mdsiColumnPrefix + "_fieldId";

        String mddTable = dialect.getNormalizedTableName("metadatadescription");
        String mddColumnPrefix = dialect.getNormalizedTableNameForFields("metadatadescription");
        String mddColumnId = mddColumnPrefix + "_id";
        String mddColumnType = mddColumnPrefix + "_type";

        StringBuilder selectSql = new StringBuilder();
        // The three-way join selects integer value rows that meet three conditions: the value is a
        // select item id, the value's fieldId differs from the item's own field, and that fieldId
        // is a 'B' or 'M' description. Example: value row 7 has fieldId 3 and value 12, select
        // item 12 belongs to field 5, and description 3 has type 'B', so the join yields (7, 5).
        selectSql.append("SELECT i."+ mdviColumnId + ", s." + mdsiColumnFieldId);
        selectSql.append(" FROM " + mdviTable + " i, " + mdsiTable + " s, " + mddTable + " d");
        selectSql.append(" WHERE (i." + mdviColumnValue + " = s." + mdsiColumnId + ")");
        selectSql.append(" AND (i." + mdviColumnFieldId + " != s." + mdsiColumnFieldId + ")");
        selectSql.append(" AND (i." + mdviColumnFieldId + " = d." + mddColumnId + ")");
        selectSql.append(" AND (d." + mddColumnType + " = 'B' OR d." + mddColumnType + " = 'M')");
        // The dialect's maximum limit is passed as the row cap, so every mismatched row can be
        // returned.
        ResultSetQueryResultIterator iter = executeQuery(connection.getConnection(), dialect.getMaximumLimit(),
                selectSql.toString());
        // {0} takes the row id and {1} takes the correct field id, matching the array order used
        // below. For the example above this gives SET fieldId = 5 WHERE id = 7.
        String updateSql = "UPDATE " + mdviTable + (" SET " + mdviColumnFieldId + " = {1}")
                + (" WHERE " + mdviColumnId + " = {0}");

        try
        {
            // All rows are read into a list before any update runs, so the updates do not run
            // while the select is still being read.
            List<Object[]> results = TypedInputStreamUtils.readAllAndCloseAlways(iter);
            for (Object[] record : results)
            {
                // Both raw column values go through the dialect's integer conversion, then back
                // out as dialect integer constants.
                Integer row = dialect.convertSqlToInteger(record[0]);
                Integer correctFieldId = dialect.convertSqlToInteger(record[1]);
                String sql = Strings.substitute(updateSql, new String[]
                { dialect.getIntegerConstant(row), dialect.getIntegerConstant(correctFieldId) });
                executeQueryIgnoreResult(connection.getConnection(), sql);
            }
        }
        catch (IOException e)
        {
            // If reading fails, the error is logged with the exception, no row is updated, and
            // the upgrade is aborted.
            log.fatal("Error upgrading from db version 609 to 610", e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    @Override
    public void upgradeDatabaseVersion610ToVersion611()
    {
        // Drops the issue table, which is no longer needed.
        IDatabaseDialect dialect = getDatabaseDialect();
        // DialectTable pairs the dialect with the base name "issue" to produce the normalized
        // table name.
        DialectTable issue = new DialectTable(dialect, "issue");
        try
        {
            // A failed drop is not fatal here: it is only logged as a warning and the upgrade
            // continues, unlike the other steps.
            dialect.deleteTable(connection, issue.getName(), false);
        }
        catch (SQLException e)
        {
            log.warn("Could not drop table: " + issue.getName());
        }
    }

    @Override
    public void upgradeDatabaseVersion611ToVersion612()
    {
        // Update the tables with the new columns

        DataValidator validator = new DataValidator(0, Integer.MAX_VALUE).setSince(532);
        addColumnIfNotAlreadyExists("notificationTemplate", "suppressed", Character.class, validator, 'N');
    }

    @Override
    public void upgradeDatabaseVersion612ToVersion613()
    {
        // Create the login ticket data class

        try
        {
            // The data class name is LoginTicket's fully qualified name with "Data" appended,
            // tagged with version 613; any exception is logged as fatal and wrapped.
            engine.getImplData().createDataClass(LoginTicket.class.getName() + "Data", 613);
        }
        catch (Exception e)
        {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    @Override
    public void upgradeDatabaseVersion613ToVersion614()
    {
        // Index the comment type

        IDatabaseDialect dialect = getDatabaseDialect();

        // Builds the index on comment.type through the dialect, run by the same helper as the
        // 603→604 index.
        String addIndexSql = dialect.getSqlAddIndex("comment", "type");

        quietExecuteAddIndex(dialect, addIndexSql, "Comment.type");
    }

    @Override
    public void upgradeDatabaseVersion720ToVersion721()
    {
        // Existing assignments get signature status 'U'.
        addColumnIfNotAlreadyExists("assignment", "signaturestatus", Character.class, Assignment.SIGNATURE_STATUS_VALIDATOR, 'U');
    }

    @Override
    public void upgradeDatabaseVersion721ToVersion722()
    {
        //nothing changed.
    }

    @Override
    public void upgradeDatabaseVersion722ToVersion723()
    {
        //Review reject reasons moved from SystemGlobals to a User Defined Field
        //reviewtemplate.ReviewRejectReason        char            N
        //Keep values from SystemGlobal's review reject reasons and Custom Field review reject reasons
        try
        {
            IDatabaseDialect dialect = getDatabaseDialect();
            String rttable = dialect.getNormalizedTableName("reviewtemplate");
            dialect.getNormalizedFieldName("reviewtemplate", "id");
            dialect.getNormalizedFieldName("reviewtemplate", "rejReason");
            
            // The two older columns are dropped only when present, so a schema that lacks them
            // does not make this step fail.
            if(containsColumn(connection.getConnection(), rttable, "reviewRejectReasons"))
            {
                executeQueryIgnoreResult(connection.getConnection(), dialect.getSqlDeleteColumn(rttable, "reviewRejectReasons"));
            }
            if(containsColumn(connection.getConnection(), rttable, "useReviewRejectReasons"))
            {
                executeQueryIgnoreResult(connection.getConnection(), dialect.getSqlDeleteColumn(rttable, "useReviewRejectReasons"));
            }

            // The new flag uses a 1..1 validator and starts as 'N' on every template; 723→724
            // later sets it to 'Y' where needed.
            addColumnIfNotAlreadyExists("reviewtemplate", "rejReason", Character.class, new DataValidator(1, 1), 'N');
       
            String mddTable = dialect.getNormalizedTableName("metadatadescription");
            String mddTableForFields = dialect.getNormalizedTableNameForFields("metadatadescription");
            String mddFieldId = dialect.getNormalizedFieldName(mddTableForFields, "id");
            String mddFieldTitle = dialect.getNormalizedFieldName(mddTableForFields, "title");
            String mddFieldDescription = dialect.getNormalizedFieldName(mddTableForFields, "description");
            String mddFieldSeq = dialect.getNormalizedFieldName(mddTableForFields, "seq");
            String mddFieldType = dialect.getNormalizedFieldName(mddTableForFields, "type");
            String mddFieldMin = dialect.getNormalizedFieldName(mddTableForFields, "min");
            String mddFieldMax = dialect.getNormalizedFieldName(mddTableForFields, "max");
            String mddFieldValidator = dialect.getNormalizedFieldName(mddTableForFields, "validator");
            String mddTargetTypeField = dialect.getNormalizedFieldName(mddTableForFields, "targettype");
            String mddFieldPeruser = dialect.getNormalizedFieldName(mddTableForFields, "peruser");
            String mddFieldCategory = dialect.getNormalizedFieldName(mddTableForFields, "category");

            String tableItem = dialect.getNormalizedTableName("metadataselectitem");
            String fieldItemFieldId = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_fieldid";
            String fieldItemId = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_id";
            String fieldItemTitle = dialect.getNormalizedTableNameForFields("metadataselectitem") + "_title";

            //Do we have a custom field?
            List<Object[]> db_reasons  = QueryResultStreamUtils.resultsToList( executeQuery(connection.getConnection(), 10000, "SELECT " + fieldItemTitle + " FROM " + mddTable + " INNER JOIN " + tableItem + " ON " + mddFieldId + " = " + fieldItemFieldId + " WHERE " + mddFieldTitle + " = " + dialect.getStringConstant("Review Reject Reasons") ));
            
            //find the current string value.
            String reviewRejectReasons = engine.getSystemGlobals().getReviewRejectReasons();
            //compare and append if needed.
            String[] reasons = StringUtils.split(StringUtils.defaultString(reviewRejectReasons),"\r\n");
            // StringUtils.split treats both '\r' and '\n' as separators and drops empty tokens,
            // and defaultString turns null globals into an empty array. The result is copied into
            // an ArrayList because the fixed-size Arrays.asList list cannot grow.
            ArrayList<String> upgradeReasons = new ArrayList<String>(Arrays.asList(reasons));
            // The merge keeps the global reasons first and then appends each custom-field item not
            // already present. Example: globals "A\r\nB" and items "B", "C" give [A, B, C], which
            // is joined as "A\r\nB\r\nC".
            for(Object[] db_reason : db_reasons)
            {
                // Each row holds only the select item title, read as a String.
                String  reason = (String) db_reason[0];
                //its a case sensitive compare.
                if(upgradeReasons.contains(reason))
                {
                    continue;
                }
                upgradeReasons.add(reason);
            }
            reviewRejectReasons = StringUtils.join(upgradeReasons, "\r\n");
         
            //save it into the new field 
            String tableMdvs = dialect.getNormalizedTableName("metadatavaluestringbig");
            // Column names for the big-string value table are the normalized prefix plus the
            // _value, _targetid, _fieldid and _userid suffixes.
            String fieldMdvsValue = dialect.getNormalizedTableNameForFields(tableMdvs) + "_value";
            String fieldMdvsTargetId = dialect.getNormalizedTableNameForFields(tableMdvs) + "_targetid";
            String fieldMdvsFieldId = dialect.getNormalizedTableNameForFields(tableMdvs) + "_fieldid";
            String fieldMdvsUserId = dialect.getNormalizedTableNameForFields(tableMdvs) + "_userid";
            
            // A result of zero or less is treated as "no such description", which triggers the
            // insert below.
            int fieldId = getMetadatadescriptionID("review-reject-reasons");
            
            // The new description has type 'T', seq 0, min 0, max 4000, peruser 'N' and category
            // "System", and its title is the one looked up just above.
            if(fieldId <= 0)
            {
                //save the custom field
                Integer mddId = this.connection.executeInsertStatement(
                        mddTable,
                        mddFieldId,
                        "INSERT INTO " + mddTable + 
                        " (" +
                        mddFieldTitle + ',' +
                        mddFieldDescription + ',' +
                        mddFieldSeq  + ',' +
                        mddFieldType + ',' +
                        mddFieldMin + ',' +
                        mddFieldMax + ',' +
                        mddFieldValidator + ',' +
                        mddTargetTypeField + ',' +
                        mddFieldPeruser + ',' +
                        mddFieldCategory + 
                        ")" +
                        " VALUES ("+
                        dialect.getStringConstant("review-reject-reasons") + ',' +
                        dialect.getStringConstant("") + ',' +
                        "0" + ',' +
                        dialect.getStringConstant('T') + ',' +
                        "0" + ',' +
                        "4000" + ',' +
                        dialect.getStringConstant("") + ',' + 
                        dialect.getStringConstant("") + ',' +
                        dialect.getStringConstant("N") + ',' +
                        dialect.getStringConstant("System") +
                        ')',
                        false); 
                // executeInsertStatement returns the generated key of the id column, which becomes
                // the field to store the merged text under.
                fieldId = mddId.intValue();
            }
            
            // Stores the merged reasons as one value row with targetid 0 and userid 0, quoted
            // through the dialect.
            String sql = "INSERT INTO " + tableMdvs + " ( " + fieldMdvsTargetId + "," + fieldMdvsFieldId + "," + fieldMdvsUserId  + "," + fieldMdvsValue + ") values ( 0, " + fieldId + ",0," + dialect.getStringConstant(reviewRejectReasons) + ")";
            executeQueryIgnoreResult(connection.getConnection(), sql);           

        }
        catch (SQLException e)
        {
            // Only SQLException is caught here; the message names both versions.
            log.fatal("Could not upgrade from database version 722 To 723",e);
            throw new CollaboratorDatabaseException(e);
        }

    }

    @Override
    public void upgradeDatabaseVersion723ToVersion724()
    {
        //1. Find all Review Templates that use the Review Reject Reasons field
        //2. Turn on their rejReason flag.
        //3. Hide this field from the UI
       
        try
        {
            IDatabaseDialect dialect = getDatabaseDialect();
            String rttable = dialect.getNormalizedTableName("reviewtemplate");
            // Both reviewtemplate field names are normalized by the dialect before being used in
            // the per-template update.
            String rtFieldId = dialect.getNormalizedFieldName("reviewtemplate", "id");
            String rtFieldRejreason = dialect.getNormalizedFieldName("reviewtemplate", "rejReason");
           
            String mdvi = dialect.getNormalizedTableName("metadatavalueinteger");
            String mdviTargetId = dialect.getNormalizedTableNameForFields("metadatavalueinteger") + "_targetid"; 
            String mdviValue = dialect.getNormalizedTableNameForFields("metadatavalueinteger") + "_value";
           
            // The field id found here drives both the template search and the final seq update.
            int fieldId = getMetadatadescriptionID("Review Reject Reasons");

            // Collects the target ids of integer value rows whose value equals the field id,
            // capped at 10000 rows.
            List<Object[]> db_reviewTempates  = QueryResultStreamUtils.resultsToList( executeQuery(connection.getConnection(), 10000, "SELECT " + mdviTargetId + " FROM " + mdvi + " WHERE " + mdviValue + " = " + fieldId + ""));
            
            String sql = null;          
           
            for(Object[] db_reviewTempate : db_reviewTempates)
            {
                // The column is read as a Number and narrowed to int, so any numeric type the
                // driver returns is accepted.
                int reviewTempate_id =  ((Number)db_reviewTempate[0]).intValue();
               
                // One update per matching template sets rejReason to 'Y'; no matching rows leaves
                // every flag at its 'N' default.
                sql = "UPDATE " + rttable + " SET " + rtFieldRejreason + "='Y'" + " WHERE " + rtFieldId  + " =" + reviewTempate_id + "";
                executeQueryIgnoreResult(connection.getConnection(), sql);
            }

            //Hidden special case !
            //Hide the review reject reasons field by changing its seq to 99999
            String mddTable = dialect.getNormalizedTableName("metadatadescription");
            String mddTableForFields = dialect.getNormalizedTableNameForFields("metadatadescription");
            String mddFieldId = dialect.getNormalizedFieldName(mddTableForFields, "id");
            String mddFieldSeq = dialect.getNormalizedFieldName(mddTableForFields, "seq");
           
            // The seq value is written as a dialect integer constant.
            sql = "UPDATE " + mddTable + " SET " + mddFieldSeq + "=" + dialect.getIntegerConstant(99999) +  " WHERE " + mddFieldId + " =" +  fieldId + "";
            executeQueryIgnoreResult(connection.getConnection(), sql);          
        }
        catch (Exception e)
        {
            // Any exception, including a failed cast above, is logged as fatal and wrapped.
            log.fatal("Could not upgrade from database version 723 To 7234",e);
            throw new CollaboratorDatabaseException(e);
        }

    }

    @Override
    public void upgradeDatabaseVersion724ToVersion725()
    {
        try
        {
            // Adds externalname with an empty string for existing defects before the update below
            // fills it in.
            addColumnIfNotAlreadyExists("defect", "externalname", String.class, Defect.EXTERNAL_NAME_VALIDATOR, "");
          
            // if the defect's state is external ('X') and the user defined field 'externalName' is defined then use that field value for the external name.
            IDatabaseDialect dialect = getDatabaseDialect();
          
            DialectTable defectTable = new DialectTable(dialect, "defect");

            DialectTable mddTable = new DialectTable(dialect, "metadatadescription");
            DialectTable mdvsTable = new DialectTable(dialect, "metadatavaluestring");

            // Correlated subquery: for each defect it returns the string value of the
            // SystemDefectFields "externalName" field targeting that defect, but only when the
            // defect's state is 'X'; otherwise it yields no row.
            String queryExternalName = "(SELECT " + mdvsTable.get("value") + " FROM" +
                " " + mddTable.getName() + " INNER JOIN " + mdvsTable.getName() + " ON (" + mddTable.get("id") + "=" + mdvsTable.get("fieldid") + ")" +
                " WHERE " + mddTable.get("category") + "=" + dialect.getStringConstant("SystemDefectFields") +
                " AND " + mddTable.get("title") + "=" + dialect.getStringConstant("externalName") +
                " AND " + mdvsTable.get("targetid") + "=" + defectTable.get("id") +
                " AND " + defectTable.get("state") + "=" + dialect.getStringConstant('X') + ")";
           
            // The dialect's null-value function turns a missing subquery result into an empty
            // string. Example: defect 42 in state 'X' with value "abc" gets "abc", while defect 43
            // in another state gets "".
            String update = "UPDATE " + defectTable.getName() + " SET " + defectTable.get("externalname") + "=" + dialect.getSqlNullValueFunction(queryExternalName, dialect.getStringConstant(""));
            executeQueryIgnoreResult(connection.getConnection(), update);
        }
        catch (Exception e)
        {
            // Both the column add and the update sit inside the try, so either failing aborts the
            // step.
            log.fatal("Error upgrading from database version 724 to 725", e);
            throw new CollaboratorDatabaseException(e);
        }
    }

    @Override
    public void upgradeDatabaseVersion725ToVersion726()
    {
        // Existing groups start outside the review pool ('N'), and existing assignments get pool
        // group 0.
        addColumnIfNotAlreadyExists("GroupDescription", "reviewPool", Character.class, GroupDescription.FIELD_REVIEW_POOL_VALIDATOR, 'N');
        addColumnIfNotAlreadyExists("Assignment", "poolGroupId", Integer.class, Assignment.POOL_GROUP_ID_VALIDATOR, 0);
    }

    @Override
    public void upgradeDatabaseVersion726ToVersion727()
    {
        // Existing notifications get group id 0.
        addColumnIfNotAlreadyExists("Notification", "groupId", Integer.class, Notification.GROUP_ID_VALIDATOR, 0);
    }

    @Override
    public void upgradeDatabaseVersion810ToVersion811()
    {
        try
        {
            // Same pattern as 612→613: the data class is named by SpreadsheetCell's fully
            // qualified name plus "Data" and tagged with version 811.
            engine.getImplData().createDataClass(SpreadsheetCell.class.getName() + "Data", 811);
        }
        catch (Exception e)
        {
            log.fatal(e);
            throw new CollaboratorDatabaseException(e);
        }
    }
}
