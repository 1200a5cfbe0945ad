/*
 * Repairs duplicated metadata values by running SQL directly against the value table of each
 * metadata type. run drives one DiagnosticExecutor through the string, big string, character,
 * selection and multi-selection types in that order, then a summary. For each type, rows that
 * repeat the same target, field, user and value are collapsed to the lowest-ID row; for
 * single-value types, tuples that still hold several different values are only reported. A
 * SQLException stops the remaining steps, is logged, and yields one generic failure entry.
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

public class MetadataValuesCleanupDiagnostic implements IDiagnostic {

    private static final Log LOG = LogFactory.getLog(MetadataValuesCleanupDiagnostic.class);

    @Override
    public String getTitle() {
        return "Fix Duplicate Metadata Values";
    }

    @Override
    public String getDescription() {
        return "Searches for and fixes metadata values which should be unique, but contain duplicate or" +
        		" multiple values.";
    }

    @Override
    public void run(IDiagnosticRunner runner, IProgressMonitor progress) {
        try {
            DiagnosticExecutor de = new DiagnosticExecutor(runner, progress);
            de.fixStrings();
            de.fixBigStrings();
            de.fixCharacters();
            de.fixIntegers();
            de.fixMultiSelects();
            de.summary();
        } catch (SQLException e) {
            LOG.error("Database error during diagnostic.", e);
            runner.registerDiagnosticCompletion("Error", false, "There was a database error while running the diagnostic. See your server log files for more detail.");
        }
    }

    /**
     * Holds the connection, dialect and metadata description table for one run, plus flags that
     * summary reads; errors is set once any type finds a problem, even one that was then fixed.
     */
    static class DiagnosticExecutor {

        private IDiagnosticRunner runner;
        private DatabaseConnection db;
        private Connection conn;
        private IDatabaseDialect dialect;
        private DialectTable mdd;

        boolean errors = false;
        boolean fixes = false;

        final static List<String> mdTypes = ImmutableList.of(
                "AdminReviewFields", "ReviewInternalFields");

        private DiagnosticExecutor(IDiagnosticRunner runner, IProgressMonitor progress) {
            this.runner = runner;
            db = DiagnosticUtils.getConnection(runner.getEngine());
            dialect = db.getDialect();
            conn = db.getConnection();

            // mdd is the metadata description table; every query joins on it to keep only value
            // rows whose field has the type being checked.
            mdd = new DialectTable(dialect, MetaDataDescription.class);

        }

        public void fixIntegers() throws SQLException {
            MetaDataDescription.Type type = MetaDataDescription.Type.SELECTION;
            fixMetadataValueTable(type, /* canHaveMultiple = */ false);
        }

        public void fixMultiSelects() throws SQLException {
            MetaDataDescription.Type type = MetaDataDescription.Type.MULTI_SELECTION;
            fixMetadataValueTable(type, /* canHaveMultiple = */ true);
        }

        /**
         * Picks the value table from the type's underlying value class, then groups that table's
         * rows of the given type by target, field, user and value and takes MIN(id) for each group
         * seen more than once.
         */
        private void fixMetadataValueTable(final MetaDataDescription.Type type, boolean canHaveMultiple) throws SQLException {
            final DialectTable table = new DialectTable(dialect,
                    MetaDataDescription.UnderlyingType.get(type).getDataModelValueClass());

            runner.registerDiagnosticCompletion("Beginning check for type " + type.toString() + " in table " + table , true, "");

            // These values define a distinct tuple.
            String fields = table.get("targetid") +
                    ", " + table.get("fieldid") +
                    ", " + table.get("userid") +
                    ", " + table.get("value");

            String sql = "SELECT "
                    + fields + ", "+ dialect.getSqlMinFunction(table.get("id")) + " FROM " + table
                    + " INNER JOIN " + mdd + " ON " + mdd.get("id") + "=" + table.get("fieldid")
                    + " WHERE " + mdd.get("type") + " = " + dialect.getStringConstant(type.getDatabaseChar())
                    + " GROUP BY " + fields
                    + " HAVING COUNT(*) > 1";

            Statement stmt = conn.createStatement();
            boolean foundErrors = false;
            try {
            ResultSet results = stmt.executeQuery(sql);
            while (results.next()) {
                // Result columns 1 to 5 follow the SELECT order: the four tuple columns, then the
                // minimum id.
                int targetid = results.getInt(1);
                int fieldid = results.getInt(2);
                int userid = results.getInt(3);
                String value = results.getString(4);
                int minid = results.getInt(5);

                String detail = "targetID#: " + targetid +
                        " fieldID #" + fieldid +
                        " userID #" + userid;

                // Each duplicate group is reported as a failure first, then fixed.
                runner.registerDiagnosticCompletion("Multiple rows found", false, detail);
                foundErrors = true;

                // Fix multiple entries
                String delete = "DELETE FROM " + table
                        + " WHERE " + table.get("id") + "<>" + dialect.getIntegerConstant(minid)
                        + " AND " + table.get("fieldid") + " = " + dialect.getIntegerConstant(fieldid)
                        + " AND " + table.get("userid") + " = " + dialect.getIntegerConstant(userid)
                        + " AND " + table.get("targetid") + " = " + dialect.getIntegerConstant(targetid)
                        + " AND " + table.get("value") + " = " + dialect.getStringConstant(value);

                // The DELETE keeps the lowest-ID row of the group: for ids 7, 9 and 12 sharing a
                // tuple, minid is 7, ids 9 and 12 are removed, and count is 2.
                LOG.info("Deleting duplicate data with: " + delete);

                // A second Statement is needed because executing another query on stmt would close
                // the ResultSet still being read.
                Statement delStmt = conn.createStatement();
                int count;
                try {
                    count = delStmt.executeUpdate(delete);
                } finally {
                    delStmt.close();
                }
                runner.registerDiagnosticCompletion("Fixed.", true, "Deleted " + count + " duplicate rows.");
            }
            } finally {
                // Closing the Statement also closes its ResultSet.
                stmt.close();
            }

            // The different-values check runs after the deletes, so exact duplicates are already
            // gone and only conflicting values remain to report; multi-selection skips it because
            // several values per tuple are allowed there.
            if (!canHaveMultiple) {
                boolean moreErrors = checkDifferentValues(table, type);
                foundErrors = foundErrors || moreErrors;
            }

            // A type where duplicates were found and deleted still finishes as a failure, since
            // foundErrors was set before the fix.
            runner.registerDiagnosticCompletion("Finished check: " + table.getName(), !foundErrors, "");
            errors = errors || foundErrors;
        }

        /**
         * Returns true if any target, field and user combination of this type has more than one
         * row; e.g. values "a" and "b" for the same tuple give COUNT 2 and one error entry, and
         * nothing is deleted.
         */
        private boolean checkDifferentValues(DialectTable table, MetaDataDescription.Type type) throws SQLException {
            // These values define a distinct tuple.
            String fields = table.get("targetid") +
                    ", " + table.get("fieldid") +
                    ", " + table.get("userid");
            // There should never be multiple rows for the same tuple.
            String sql = new StringBuilder()
                    .append("SELECT ").append(fields).append(", COUNT(*)")
                    .append(" FROM ").append(table)
                    .append(" INNER JOIN ").append(mdd).append(" ON ").append(mdd.get("id")).append("=").append(table.get("fieldid"))
                    .append(" WHERE ").append(mdd.get("type")).append(" = ").append(dialect.getStringConstant(type.getDatabaseChar()))
                    .append(" GROUP BY ").append(fields)
                    .append(" HAVING COUNT(*) > 1")
                .toString();

            boolean foundMultiple = false;

            Statement stmt = conn.createStatement();
            try {
            ResultSet results = stmt.executeQuery(sql);
            while (results.next()){
                int targetid = results.getInt(1);
                int fieldid = results.getInt(2);
                int userid = results.getInt(3);
                int rowCount = results.getInt(4);

                String msg = "Found " + rowCount + " rows when 1 was expected in " + table
                        + " where targetID=" + targetid
                        + " and fieldID=" + fieldid
                        + " and userID=" + userid;
                foundMultiple = true;
                boolean success = false;

                runner.registerDiagnosticCompletion("Error", success, msg);
            }
            } finally {
                stmt.close();
            }
            return foundMultiple;
        }

        void fixStrings() throws SQLException {
            MetaDataDescription.Type type = MetaDataDescription.Type.STRING;
            fixMetadataValueTable(type, /* canHaveMultiple = */ false);
        }

        void fixBigStrings() throws SQLException {
            MetaDataDescription.Type type = MetaDataDescription.Type.STRINGBIG;
            fixMetadataValueTable(type, /* canHaveMultiple = */ false);
        }

        void fixCharacters() throws SQLException {
            MetaDataDescription.Type type = MetaDataDescription.Type.CHARACTER;
            fixMetadataValueTable(type, /* canHaveMultiple = */ false);
        }

        /**
         * errors overrides the other messages, so the final entry fails whenever any type reported
         * a problem.
         */
        void summary() {
            String msg = "Check completed successfully.  No errors found.";
            if (fixes) {
                msg = "Data was successfully corrected.";
            }
            if (errors) {
                msg = "See above errors.";
            }
            runner.registerDiagnosticCompletion("Finished.", !errors, msg);
        }
    }
}
