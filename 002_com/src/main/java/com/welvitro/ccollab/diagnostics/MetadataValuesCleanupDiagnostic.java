/*
 * Checks the metadata value tables for rows that break the one-row-per-target, field and user
 * rule, deleting exact duplicates and reporting the rest. `run` builds a `DiagnosticExecutor`,
 * which opens one database connection and then checks each metadata type in a fixed order:
 * strings, big strings, characters, selections and multi-selections. For every type it resolves
 * the value table, groups its rows to find repeats, deletes all but the lowest-id row of each
 * repeated group and, for single-valued types, reports any values that still differ. Results go to
 * the runner as they are found, and a final summary reflects the `errors` flag collected across
 * all passes.
 */
package com.welvitro.ccollab.diagnostics;

import com.google.common.collect.ImmutableList;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.DialectTable;
import com.welvitro.database.IDatabaseDialect;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Finds duplicate metadata values and removes the extras.
 */
public class MetadataValuesCleanupDiagnostic implements IDiagnostic {
    private static final Log LOG = LogFactory.getLog(MetadataValuesCleanupDiagnostic.class);
    public String getTitle() {
        return "Fix Duplicate Metadata Values";
    }

    public String getDescription() {
        return "Searches for and fixes metadata values which should be unique, but contain duplicate or multiple values.";
    }

    /**
     * The passes run in sequence on one executor, so the `errors` flag that `summary` reads covers
     * every type; a `SQLException` in any pass skips the remaining passes and the summary.
     */
    public void run(IDiagnosticRunner runner, IProgressMonitor progress) {
        try {
            DiagnosticExecutor de = new DiagnosticExecutor(runner);
            de.fixStrings();
            de.fixBigStrings();
            de.fixCharacters();
            de.fixIntegers();
            de.fixMultiSelects();
            de.summary();
        } catch (SQLException e) {

            // Only the generic failure goes to the runner; the exception detail is written to the
            // server log alone.
            LOG.error("Database error during diagnostic.", e);
            runner.registerDiagnosticCompletion("Error",
                                                IDiagnosticRunner.Result.FAILURE,
                                                "There was a database error while running the diagnostic. See your server log files for more detail.");
        }

    }

    /**
     * Holds the connection, dialect and metadata-description table that every pass shares, plus
     * the result flags that `summary` reads at the end.
     */
    static class DiagnosticExecutor {
        private IDiagnosticRunner runner;
        private DatabaseConnection db;
        private Connection conn;
        private IDatabaseDialect dialect;
        private DialectTable mdd;
        boolean errors = false;
        boolean fixes = false;

        final static List<String> METADATA_CATEGORIES =
                ImmutableList.of("AdminReviewFields", "ReviewInternalFields");

        /**
         * Resolves the connection from the runner's engine once, and builds the
         * metadata-description table that each pass joins against to pick rows of a given type.
         */
        private DiagnosticExecutor(IDiagnosticRunner runner) {
            this.runner = runner;
            this.db = DiagnosticUtils.getConnection(runner.getEngine());
            this.dialect = db.getDialect();
            this.conn = db.getConnection();
            mdd = new DialectTable(dialect, MetaDataDescription.class);
        }


        /**
         * Handles SELECTION fields, which allow only one value, so after duplicates are removed it
         * also reports rows that differ.
         */
        public void fixIntegers() throws SQLException {
            MetaDataDescription.Type type = MetaDataDescription.Type.SELECTION;
            fixMetadataValueTable(type, false);
        }

        /**
         * Multi-selection fields may legally hold several rows per target, field and user, so only
         * exact duplicates are removed and the differing-values check is skipped.
         */
        public void fixMultiSelects() throws SQLException {
            MetaDataDescription.Type type = MetaDataDescription.Type.MULTI_SELECTION;
            fixMetadataValueTable(type, true);
        }

        /**
         * Runs both checks for one metadata type against that type's value table, reports progress
         * to the runner and updates `errors`.
         */
        private void fixMetadataValueTable(MetaDataDescription.Type type,
                                           boolean canHaveMultiple) throws SQLException {
            // The value table is the data model value class for the type's underlying type, so
            // several types may share one table; the join on `mdd.type` keeps each pass to its own
            // type's rows.
            DialectTable table = new DialectTable(dialect,
                MetaDataDescription.UnderlyingType.get(type).getDataModelValueClass());
            runner.registerDiagnosticCompletion("Beginning check for type " + type.toString() + " in table " + table,
                                                IDiagnosticRunner.Result.SUCCESS, "");
            // First look for duplicates
            final String fields = table.get("targetid") + ", " + table.get("fieldid") + ", " + table.get("userid") + ", " + table.get("value");
            // Groups on all four identity columns including the value, so only rows that match
            // exactly form a group; for example ids 5, 9 and 12 holding the same target, field,
            // user and value give one group with minimum id 5.
            String sql = "SELECT " + fields + ", " + dialect.getSqlMinFunction(table.get("id")) + " FROM " + table
                    + " INNER JOIN " + mdd + " ON " + mdd.get("id") + "=" + table.get("fieldid") +
                    " WHERE " + mdd.get("type") + " = " + dialect.getStringConstant(type.getDatabaseChar().charValue()) + " GROUP BY " + fields
                    + " HAVING COUNT(*) > 1";


            Statement stmt = conn.createStatement();
            boolean foundErrors = false;
            try {
                ResultSet results = stmt.executeQuery(sql);
                try {
                    // Each result row is one group of exact duplicates, which is reported as a
                    // failure and then cleaned up at once.
                    while (results.next()) {
                        int targetid = results.getInt(1);
                        int fieldid = results.getInt(2);
                        int userid = results.getInt(3);
                        String value = results.getString(4);
                        int minid = results.getInt(5);
                        String detail = "targetID#: " + targetid + " fieldID #" + fieldid + " userID #" + userid;
                        runner.registerDiagnosticCompletion("Multiple rows found", IDiagnosticRunner.Result.FAILURE, detail);
                        foundErrors = true;
                        // Remove the values which aren't the first
                        String delete = "DELETE FROM " + table +
                            " WHERE " + table.get("id") + "<>" + dialect.getIntegerConstant(minid)
                                + " AND " + table.get("fieldid") + " = " + dialect.getIntegerConstant(fieldid)
                                + " AND " + table.get("userid") + " = " + dialect.getIntegerConstant(userid)
                                + " AND " + table.get("targetid") + " = " + dialect.getIntegerConstant(targetid)
                                + " AND " + table.get("value") + " = " + dialect.getStringConstant(value);
                        // The delete keeps only the row with the group's minimum id; in the
                        // example above, ids 9 and 12 are removed and the reported count is 2. The
                        // value is read as a string and matched as a string constant.
                        LOG.info("Deleting duplicate data with: " + delete);
                        Statement delStmt  = conn.createStatement();
                        int count = 0;
                        try {
                            count = delStmt.executeUpdate(delete);
                        } finally {
                            delStmt.close();
                        }
                        runner.registerDiagnosticCompletion("Fixed.", IDiagnosticRunner.Result.SUCCESS, "Deleted " + count + " duplicate rows.");
                    }
                } finally {
                    results.close();
                }
            } finally {
                stmt.close();
            }

            // Next look for fields with two different values
            if (!canHaveMultiple) {
                // Runs after the deletes, so any group still holding more than one row must
                // contain different values; for example rows "a", "a", "b" shrink to "a", "b" and
                // are reported as 2 rows.
                boolean moreErrors = checkDifferentValues(table, type);
                foundErrors = foundErrors || moreErrors;
            }

            IDiagnosticRunner.Result result = foundErrors ? IDiagnosticRunner.Result.FAILURE :
                                                      IDiagnosticRunner.Result.SUCCESS;
            runner.registerDiagnosticCompletion("Finished check: " + table.getName(), result, "");

            // Combined with OR so a clean later type cannot clear a failure from an earlier one.
            errors = errors || foundErrors;

        }

        /**
         * Only reports conflicting values and never deletes them, since the code has no rule for
         * which value should win; it returns true if any group was found.
         */
        private boolean checkDifferentValues(DialectTable table, MetaDataDescription.Type type) throws SQLException {
            final String fields = table.get("targetid") + ", " + table.get("fieldid") + ", " + table.get("userid");
            // Groups without the value column, so the count is the number of rows left for each
            // target, field and user.
            String sql = "SELECT " + fields + ", COUNT(*)" + " FROM " + table
                    + " INNER JOIN " + mdd + " ON " + mdd.get("id") + "=" + table.get("fieldid") +
                    " WHERE " + mdd.get("type") + " = " + dialect.getStringConstant(type.getDatabaseChar().charValue()) + " GROUP BY " + fields
                    + " HAVING COUNT(*) > 1";
            boolean foundMultiple = false;
            Statement stmt = conn.createStatement();
            try {
                ResultSet results = stmt.executeQuery(sql);
                try {
                    while (results.next()) {
                        int targetid = results.getInt(1);
                        int fieldid = results.getInt(2);
                        int userid = results.getInt(3);
                        int rowCount = results.getInt(4);
                        String msg = "Found " + rowCount + " rows when 1 was expected in " + table + " where targetID=" + targetid + " and fieldID=" + fieldid + " and userID=" + userid;
                        foundMultiple = true;
                        runner.registerDiagnosticCompletion("Error", IDiagnosticRunner.Result.FAILURE, msg);
                    }
                } finally {
                    results.close();
                }
            } finally {
                stmt.close();
            }
            return foundMultiple;
        }


        /**
         * String fields are single-valued, so duplicates are deleted and differing values are
         * reported.
         */
        void fixStrings() throws SQLException {
            MetaDataDescription.Type type = MetaDataDescription.Type.STRING;
            fixMetadataValueTable(type, false);
        }

        void fixBigStrings() throws SQLException {
            MetaDataDescription.Type type = MetaDataDescription.Type.STRINGBIG;
            fixMetadataValueTable(type, false);
        }

        void fixCharacters() throws SQLException {
            MetaDataDescription.Type type = MetaDataDescription.Type.CHARACTER;
            fixMetadataValueTable(type, false);
        }

        /**
         * The messages are checked in order, so when `errors` is set, "See above errors." replaces
         * any earlier text, and the result depends on `errors` alone.
         */
        void summary() {
            String msg = "Check completed successfully.  No errors found.";
            if (fixes)
                msg = "Data was successfully corrected.";
            if (errors)
                msg = "See above errors.";

            IDiagnosticRunner.Result result = errors ? IDiagnosticRunner.Result.FAILURE : IDiagnosticRunner.Result.SUCCESS;

            runner.registerDiagnosticCompletion("Finished.", result, msg);
        }


    }
}
