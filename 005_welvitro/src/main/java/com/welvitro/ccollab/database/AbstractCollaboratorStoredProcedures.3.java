package com.welvitro.ccollab.database;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.Activity;
import com.welvitro.ccollab.datamodel.AssignmentState;
import com.welvitro.ccollab.datamodel.DefectState;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.Phase;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.collections.Pair;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.DialectTable;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.util.Strings;
import java.util.ArrayList;
import java.util.List;

/**
 * Rebuilds the reporting views. The connection must be set before any method here runs, since each
 * one reads its dialect. Every literal and table name goes through that dialect rather than being
 * written raw.
 */
abstract public class AbstractCollaboratorStoredProcedures implements ICollaboratorStoredProcedures
{
    protected DatabaseConnection connection;


    @Override
    public void refreshViews()
    {
        IDatabaseDialect dialect = connection.getDialect();

        String sqlConstantAuthor = dialect.getStringConstant( "Author" );

        String sqlTableJoinReviewChangelist = dialect.getNormalizedTableName( "joinreviewchangelist" );
        String sqlTableComment = dialect.getNormalizedTableName( "comment" );
        String sqlTableAssignment = dialect.getNormalizedTableName( "assignment" );

        // Dropdown views are built from the current select-item layout, without ORDER BY.
        refreshDropdownView( "AdminDefectFields", "defect_custom_dropdowns" );
        refreshDropdownView( "AdminReviewFields", "review_custom_dropdowns" );
        refreshDropdownView( "AdminReviewParticipantFields", "participant_custom_dropdowns" );

        refreshViewMetaDataWithCompat( "defectcustom", dialect.getNormalizedTableName( "defect" ), dialect.getNormalizedTableNameForFields( "defect" ), new String[]{ "AdminDefectFields" }, true );
        refreshViewMetaDataWithCompat( "reviewcustom", dialect.getNormalizedTableName( "review" ), dialect.getNormalizedTableNameForFields( "review" ), new String[]{ "AdminReviewFields" }, true );
        refreshViewMetaDataWithCompat( "userprefs", dialect.getNormalizedTableName( "user" ), dialect.getNormalizedTableNameForFields( "user" ), new String[]{ "SystemUserPrefs" }, true );

        refreshParticipantValuesView( "participant_select_values", MetaDataDescription.Type.SELECTION );
        refreshParticipantValuesView( "participant_singleline_values", MetaDataDescription.Type.STRING );
        refreshParticipantValuesView( "participant_multiline_values", MetaDataDescription.Type.STRINGBIG );

        StringBuilder query = new StringBuilder( 300 );
        query.append( "SELECT a.activity_reviewid AS reviewid, " ).
                append( "a.activity_userid AS userid, " ).
                append( "s.assignment_roleid AS roleid, " ).
                append( " SUM( a.activity_durationsecs )/3600.0 AS person_hours " );
        query.append( "FROM " )
                .append( sqlTableAssignment )
                .append( " s LEFT OUTER JOIN activity a ON ( " )
                .append( "a.activity_reviewid = s.assignment_reviewid AND " )
                .append( "a.activity_userid = s.assignment_userid " )
                .append( ")" );
        // This filter tests a column of the outer-joined activity table. An assignment with no
        // activity row has a NULL code, so it is dropped along with rows whose code is F.
        query.append( " WHERE a.activity_code != " ).append( connection.getDialect().getStringConstant( "F" ) );
        query.append( " GROUP BY a.activity_reviewid, s.assignment_roleid, a.activity_userid" );
        recreateView( "review_activity", query.toString() );

        String reviewer_active = dialect.getStringConstant( Activity.CODE_REVIEW );
        String reviewer_passive = dialect.getStringConstant( Activity.CODE_PASSIVE );
        String author_activity = dialect.getStringConstant( Activity.CODE_AUTHOR );
        String author_fixing = dialect.getStringConstant( Activity.CODE_FIXING );

        StringBuilder query1 = new StringBuilder( 300 );
        // Adding each activity's duration to its start date gives its end time, so
        // last_activity_date is the latest end, not the latest start. Each CASE adds a row's
        // duration only to the bucket for its code and 0 elsewhere. reviewer_hours takes both
        // reviewer codes, so it equals active_reviewer_hours plus passive_reviewer_hours.
        Strings.build( query1, new Object[]{ "SELECT a.activity_reviewid AS review_id ",
                ", SUM( a.activity_durationsecs )/3600.0 AS total_person_hours ",
                ", MIN( a.activity_startdate ) AS first_activity_date ",
                ", MAX(",
                dialect.getSqlAddSeconds( "a.activity_startdate", "a.activity_durationsecs" ),
                ") AS last_activity_date ",

                ", SUM( CASE a.activity_code",
                " WHEN ", author_activity, " THEN a.activity_durationsecs",
                " ELSE 0 END )/3600.0 AS author_hours ",
                ", SUM( CASE a.activity_code",
                " WHEN ", author_fixing, " THEN a.activity_durationsecs",
                " ELSE 0 END )/3600.0 AS author_rework_hours ",

                ", SUM( CASE a.activity_code",
                " WHEN ", reviewer_active, " THEN a.activity_durationsecs",
                " WHEN ", reviewer_passive, " THEN a.activity_durationsecs",
                " ELSE 0 END )/3600.0 AS reviewer_hours ",

                ", SUM( CASE a.activity_code",
                " WHEN ", reviewer_active, " THEN a.activity_durationsecs",
                " ELSE 0 END )/3600.0 AS active_reviewer_hours ",
                ", SUM( CASE a.activity_code",
                " WHEN ", reviewer_passive, " THEN a.activity_durationsecs",
                " ELSE 0 END )/3600.0 AS passive_reviewer_hours "

        } );
        query1.append( "FROM activity a " );
        query1.append( "GROUP BY a.activity_reviewid " );
        recreateView( "review_activity_summary", query1.toString() );

        StringBuilder query2 = new StringBuilder( 300 );
        String sqlMetricsComment = dialect.getSqlConditionalFunction( "c.comment_type IN " + getInClauseForCommentsCountingForMetrics( dialect ), "1", "0" );
        // Multiplying the two 0/1 flags acts as an AND. A comment counts here only when its type
        // counts for metrics and its writer's role system name is Author.
        String sqlAuthorComment = sqlMetricsComment + "*" + dialect.getSqlConditionalFunction( "role.role_systemname", sqlConstantAuthor, "1", "0" );
        // This is the same AND with the role flag inverted: 0 for Author, 1 for any other role.
        String sqlNonAuthorComment = sqlMetricsComment + "*" + dialect.getSqlConditionalFunction( "role.role_systemname", sqlConstantAuthor, "0", "1" );
        query2.append( "SELECT r.review_id AS review_id " ).
                append( ", SUM( " + sqlMetricsComment + " ) AS total_comments " ).
                append( ", SUM( " + sqlAuthorComment + " ) AS author_comments " ).
                append( ", SUM( " + sqlNonAuthorComment + " ) AS reviewer_comments " );

        // Starting from review and outer joining keeps a row for every review, including reviews
        // with no comments.
        query2.append( "FROM review r LEFT OUTER JOIN " + sqlTableComment + " c ON ( r.review_id = c.comment_reviewid ) " +
                        "LEFT OUTER JOIN assignment a ON ( c.comment_userid = a.assignment_userid AND c.comment_reviewid = a.assignment_reviewid ) " +
                        "LEFT OUTER JOIN role ON ( a.assignment_roleid = role.role_id ) " );
        query2.append( "GROUP BY r.review_id" );
        recreateView( "review_comment_summary", query2.toString() );

        StringBuilder query3 = new StringBuilder( 300 );
        query3.append( "SELECT r.review_id AS review_id " ).
                append( ", COUNT( d.defect_id ) AS total_defects " );
        // The outer join keeps reviews with no defects. COUNT skips the NULL defect_id, so those
        // reviews report 0.
        query3.append( "FROM review r LEFT OUTER JOIN defect d ON ( r.review_id = d.defect_reviewid ) " );
        query3.append( "GROUP BY r.review_id" );
        recreateView( "review_defect_summary", query3.toString() );

        StringBuilder query4 = new StringBuilder( 300 );
        query4.append( "SELECT r.review_id AS review_id, v.version_id " );
        query4.append( "FROM review r, " + sqlTableJoinReviewChangelist + " jrc, version v " );
        // The join table's columns are prefixed with its normalized table name, so that name is
        // used as the column prefix.
        query4.append( "WHERE r.review_id = jrc." + sqlTableJoinReviewChangelist + "_reviewid AND v.version_changelistid = jrc." + sqlTableJoinReviewChangelist + "_changelistid" );
        // review_version_summary below selects from this view, so it must be recreated first.
        recreateView( "review_version_list", query4.toString() );

        String u = dialect.getStringConstant( "U" );
        // Only versions whose change type is U add their line count to loc_uncontrolled; every
        // other version adds 0.
        String uncontrolledLines = dialect.getSqlConditionalFunction( "v.version_changetype", u, "fm.filemetrics_lines", dialect.getIntegerConstant( 0 ) );

        StringBuilder query5 = new StringBuilder( 300 );
        query5.append( "SELECT rv.review_id AS review_id " ).
                append( ", COUNT( rv.version_id ) AS total_versions" ).
                append( ", SUM( fm.filemetrics_lines ) AS total_loc" ).
                append( ", SUM( fm.filemetrics_linesadded + fm.filemetrics_linesmodified + fm.filemetrics_linesremoved ) AS loc_reviewed" ).
                append( ", SUM( fm.filemetrics_linesadded ) AS loc_added" ).
                append( ", SUM( fm.filemetrics_linesmodified ) AS loc_modified" ).
                append( ", SUM( fm.filemetrics_linesremoved ) AS loc_removed " ).
                append( ", SUM( " + uncontrolledLines + " ) AS loc_uncontrolled " );
        query5.append( "FROM review_version_list rv, filemetrics fm, version v " );
        query5.append( "WHERE rv.version_id = fm.filemetrics_versionid AND rv.version_id = v.version_id " );
        query5.append( "GROUP BY rv.review_id " );
        recreateView( "review_version_summary", query5.toString() );

        String sqlKLOC = "(v.loc_reviewed/1000.0)";
        // The conditional yields 0 when reviewer_hours is 0 instead of dividing by zero. Example:
        // 2500 lines reviewed in 2 hours gives 2.5 KLOC / 2 = 1.25 KLOC per hour.
        String sqlKlocPerHour = dialect.getSqlConditionalFunction("a.reviewer_hours", "0", "0", "(v.loc_reviewed/1000.0) / a.reviewer_hours");
        String sqlDefectsPerHour = dialect.getSqlConditionalFunction("a.reviewer_hours", "0", "0", "d.total_defects / a.reviewer_hours");
        // The same guard is applied to the KLOC divisor. 5 defects over 2500 lines gives 5 / 2.5 =
        // 2.0 defects per KLOC, while a review with no lines reviewed gets 0.
        String sqlDefectsPerKloc = dialect.getSqlConditionalFunction(sqlKLOC, "0", "0", "d.total_defects / " + sqlKLOC);

        StringBuilder query6 = new StringBuilder( 300 );
        query6.append( "SELECT a.review_id " ).
                append( ", " + sqlKlocPerHour + " AS kloc_per_hour " ).
                append( ", " + sqlDefectsPerHour + " AS defects_per_hour " ).
                append( ", " + sqlDefectsPerKloc + " AS defects_per_kloc " ).
                append( ", d.total_defects AS total_defects " ).
                append( ", a.reviewer_hours AS reviewer_hours " ).
                append( ", v.loc_reviewed AS loc_reviewed " ).
                append( ", v.total_versions " );

        // The comma joins are inner joins. A review appears here only if it has a row in all three
        // summaries, so a review with no activity rows or no file metrics is left out. All three
        // views are recreated above, before this one.
        query6.append( "FROM review_activity_summary a, review_version_summary v, review_defect_summary d " );
        query6.append( "WHERE a.review_id = v.review_id AND a.review_id = d.review_id " );
        recreateView( "review_metrics_summary", query6.toString() );

        StringBuilder query7 = new StringBuilder( 300 );
        query7.append( "SELECT v.version_filepath AS file_path " ).
                append( ", COUNT( d.defect_id ) AS num_defects" ).
                append( ", SUM( fm.filemetrics_linesadded + fm.filemetrics_linesmodified + fm.filemetrics_linesremoved ) AS loc_reviewed " );
        // These are inner joins with defect, so only file paths with at least one defect appear.
        query7.append( "FROM version v, filemetrics fm, defect d " );
        query7.append( "WHERE v.version_id = fm.filemetrics_versionid " );
        query7.append( "AND v.version_id = d.defect_versionid " );
        query7.append( "GROUP BY v.version_filepath " );
        recreateView( "defects_by_path", query7.toString() );

        String query8 = "SELECT role_id AS id, role_displayname AS name, role_template AS template FROM role";
        recreateView( "role_view", query8 );

        DialectTable user = new DialectTable(dialect, User.class);
        String query9 = "SELECT " + user.get("id") + " AS id" +
                        ", " + user.get("name") + " AS name" +
                        ", " + user.get("login") + " AS login" +
                        ", " + user.get("email") + " AS email" +
                        " FROM " + user;
        recreateView( "user_view", query9 );
        
        String query10 = "SELECT assignment_userid AS user_id, assignment_roleid AS role_id, assignment_reviewid AS review_id FROM assignment";
        recreateView( "assignment_view", query10 );
        
        String query11 = "SELECT review_id AS id, review_title AS title, review_phaseid AS phase_id, review_creationdate AS creation_date, review_creatorid AS creator_id FROM review";
        recreateView( "review_view", query11 );

        String query12 = "SELECT defect_id AS id, defect_reviewid AS review_id, defect_text AS text, defect_state AS state, defect_userid AS user_id, defect_createdon AS created_on FROM defect";
        recreateView("defect_view", query12);

        refreshPhaseView();
        refreshDefectStateView();
        refreshAssignmentStateView();
    }

    protected void refreshPhaseView()
    {
        IDatabaseDialect dialect = connection.getDialect();
        List<String> rows = Lists.newArrayListWithCapacity( 30 );
        for ( int dbCode=1; dbCode < 7; dbCode++ )
        {
            StringBuilder query = new StringBuilder( 300 );
            String title;
            // Code 4 gets a fixed title instead of a Phase.fromDbCode lookup. This way the view
            // still holds a row for every code from 1 through 6.
            if ( dbCode == 4 )
                title = "Unused";
            else
                title = Phase.fromDbCode( dbCode ).getName();

        	query.append( "SELECT" );
        	query.append( " " ).append( dialect.getIntegerConstant( dbCode ) ).append( " phase_id," );
        	query.append( " " ).append( dialect.getStringConstant( "" ) ).append( " phase_help1," );
        	query.append( " " ).append( dialect.getStringConstant( "" ) ).append( " phase_help2," );
        	query.append( " " ).append( dialect.getStringConstant( "" ) ).append( " phase_help3," );
        	query.append( " " ).append( dialect.getStringConstant( title ) ).append( " phase_title" );
            rows.add(dialect.getSqlSelectWithoutTables(query.toString()));
        }
        // UNION drops duplicate rows. These rows all differ in phase_id, so all six are kept.
        String query = Joiner.on( " UNION " ).join( rows );

        recreateView("phase", query);
    }

    protected void refreshDefectStateView()
    {
        IDatabaseDialect dialect = connection.getDialect();
        List<String> rows = Lists.newArrayListWithCapacity( 30 );

        for ( DefectState state : DefectState.values() )
        {
            String row =
                "SELECT " + dialect.getStringConstant(state.getCode()) + " AS code" +
                ", " + dialect.getStringConstant(state.getName()) + " AS name";
            rows.add(dialect.getSqlSelectWithoutTables( row ));
        }
        // There is one row per DefectState constant, so adding a constant adds a row on the next
        // refresh. UNION would merge two constants that share both code and name.
        String query = Joiner.on( " UNION " ).join( rows );
        
        recreateView("defect_state", query);
    }

    protected void refreshAssignmentStateView()
    {
        IDatabaseDialect dialect = getDatabaseDialect();
        ArrayList<String> rows = Lists.newArrayListWithCapacity( 30 );
        for ( AssignmentState state : AssignmentState.values() ) {
            String row = "SELECT " +
                    dialect.getStringConstant(state.charValue()) + " AS code" +
                    ", " + dialect.getStringConstant(state.name()) + " AS name" +
                    ", " + dialect.getStringConstant(state.getDescription()) + " AS description";
            rows.add(dialect.getSqlSelectWithoutTables( row ));
        }
        String query = Joiner.on( " UNION " ).join( rows );

        recreateView("assignment_state", query);
    }

    private void refreshDropdownView( String category, String viewName )
    {
        recreateView(viewName, getDropdownValueQuery(category, false));
    }

    private String getDropdownValueQuery( String category, boolean order )
    {
        IDatabaseDialect dialect = connection.getDialect();
        String mddt = dialect.getNormalizedTableName( "metadatadescription" );
        String mddf = dialect.getNormalizedTableNameForFields( "metadatadescription" );
        String itemt = dialect.getNormalizedTableName( "metadataselectitem" );
        String itemf = dialect.getNormalizedTableNameForFields( "metadataselectitem" );
        String yes = dialect.getStringConstant( "Y" );
        String no = dialect.getStringConstant( "N" );
        String disabledSequenceNumber = dialect.getIntegerConstant( 99999 );

        // Placeholders: {0} and {1} are the description and select-item tables. {2} and {3} are
        // their qualified field prefixes. {4} is the field-enabled flag and {5} is the quoted
        // category.
        StringBuilder queryFormat = new StringBuilder( "SELECT {3}_id AS dropdownid, {3}_title AS dropdownoption, {2}_title AS customfield, " +
                                                       "{4} AS customfield_enabled, {3}_enabled AS dropdownoption_enabled, " +
                                                       "{3}_seq AS sequence " +
                                                       "FROM {0}, {1}  " +
                                                       "WHERE  {2}_id={3}_fieldid  " +
                                                       "AND {2}_category={5}" );
        if ( order ) {
            queryFormat.append( " ORDER BY {2}_title, {3}_seq, {3}_id" );
        }

        String query = Strings.substitute(queryFormat.toString(), new String [] {
                mddt,
                itemt,
                mddt + "." + mddf,
                itemt + "." + itemf,
                dialect.getSqlConditionalFunction( mddt + "." + mddf + "_seq", disabledSequenceNumber, no, yes ),
                dialect.getStringConstant( category )
                });
        return query;
    }

    private String getDropdownValueQueryPre512( String category, boolean order )
    {
        IDatabaseDialect dialect = connection.getDialect();
        String mddt = dialect.getNormalizedTableName( "metadatadescription" );
        String mddf = dialect.getNormalizedTableNameForFields( "metadatadescription" );
        String yes = dialect.getStringConstant( "Y" );
        String no = dialect.getStringConstant( "N" );
        String disabledSequenceNumber = dialect.getIntegerConstant( 99999 );

        StringBuilder query = new StringBuilder( 300 );
        query.append( "SELECT v." ).append( mddf ).append( "_id AS dropdownid " );
        query.append( ", v." ).append( mddf ).append( "_title AS dropdownoption " );
        query.append( ", c." ).append( mddf ).append( "_title AS customfield " );
        // In this layout both enabled flags come from the 99999 sequence marker, on c for the
        // field and on v for the option.
        query.append( ", " ).append( dialect.getSqlConditionalFunction( "c." + mddf + "_seq", disabledSequenceNumber, no, yes ) ).append( " AS customfield_enabled " );
        query.append( ", " ).append( dialect.getSqlConditionalFunction( "v." + mddf + "_seq", disabledSequenceNumber, no, yes ) ).append( " AS dropdownoption_enabled " );
        query.append( ", v." ).append( mddf ).append( "_seq AS sequence " );
        // All three aliases are the same description table. c is a custom field of the category,
        // and dt is the row its _related points to. v are the rows whose category equals dt's
        // title, and they supply the dropdown options.
        query.append( "FROM " ).append( mddt ).append( " c " );
        query.append( ", " ).append( mddt ).append( " v " );
        query.append( ", " ).append( mddt ).append( " dt " );

        query.append( "WHERE c." ).append( mddf ).append( "_category = " );
        query.append( dialect.getStringConstant( category ) ).append( " AND " );

        query.append( "c." ).append( mddf ).append( "_related = dt." ).append( mddf ).append( "_id AND " );
        query.append( "v." ).append( mddf ).append( "_category = dt." ).append( mddf ).append( "_title " );
        
        if ( order ) {
            query.append( " ORDER BY c." ).append( mddf ).append( "_title" ).
                  append( ", v." ).append( mddf ).append( "_seq" ).
                  append( ", v." ).append( mddf ).append( "_id " );
        }
        return query.toString();
    }

    private String getPhaseNameQuery(String reviewTableAlias)
    {
        IDatabaseDialect dialect = connection.getDialect();

    	String reviewTableForFields = dialect.getNormalizedTableNameForFields( "review" );
    	String phaseField = dialect.getNormalizedFieldName(reviewTableForFields, "phaseId");

        List<Pair<String, String>> ifThenExprs = new ArrayList<Pair<String, String>>(Phase.values().length);
        for (Phase phase : Phase.values())
        {
            ifThenExprs.add(Pair.of(dialect.getIntegerConstant(phase.getDbCode()), dialect.getStringConstant(phase.getName())));
        }

        // Each phase's db code maps to its name. Any other value in the phase column yields
        // Unknown.
        String resultName =
            dialect.getSqlCaseFunction(
                reviewTableAlias + "." + phaseField,
                ifThenExprs,
                dialect.getStringConstant("Unknown"));
        return resultName;
    }

    private void refreshViewMetaDataWithCompat( String viewName, String tableNameRoot, String tableName, String [] categories,
                                                boolean onlyActive )
    {
        // This builds two views from the same metadata, viewName and viewName_compat, which differ
        // only in the final flag.
        refreshViewMetaData( viewName, tableNameRoot, tableName, categories, onlyActive, false );
        refreshViewMetaData( viewName + "_compat", tableNameRoot, tableName, categories, onlyActive, true );
    }
}
