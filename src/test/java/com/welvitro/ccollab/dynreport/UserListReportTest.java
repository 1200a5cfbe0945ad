/*
 * Runs the user and review list reports against tables built by hand in an in-memory HSQLDB, with
 * the default time zone set to Tokyo, and checks the rows they read back. setUp creates user and
 * activity tables holding three users and four activity rows. Each activity row stores a start as
 * seconds since the epoch and a duration. Each test then adds filters or extra tables and reads
 * the report through its result stream. tearDown shuts the database down and restores the zone, so
 * each test starts fresh.
 */
package com.welvitro.ccollab.dynreport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welvitro.ccollab.database.HypersonicCollaboratorStoredProcedures;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.ccollab.dynreport.impl.DbFilterDate;
import com.welvitro.ccollab.dynreport.impl.review.ReviewDbColumnSingletons;
import com.welvitro.ccollab.dynreport.impl.review.ReviewDbFilters;
import com.welvitro.ccollab.dynreport.impl.review.ReviewListReport;
import com.welvitro.ccollab.dynreport.impl.user.DbFilterUserActivity;
import com.welvitro.ccollab.dynreport.impl.user.UserDbColumnSingletons;
import com.welvitro.ccollab.dynreport.impl.user.UserListReport;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.DatabaseDialectHypersonic;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.metadata.IDataType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The user list report on an in-memory HSQLDB: the activity period and the last-login range reach
 * the database as parameters of the report's SQL.
 */
public class UserListReportTest {
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	private DatabaseConnection db;
	private Engine engine;
	/**
	 * The zone in force before setUp, put back by tearDown so later tests see the machine's own
	 * zone.
	 */
	private TimeZone defaultZone;

	@Before
	public void setUp() throws Exception {
		// Dates are kept in UTC whatever the server's zone: run in one far from it.
		defaultZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		Class.forName("org.hsqldb.jdbcDriver");
		Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:dynreporttest", "sa", "");
		db = new DatabaseConnection(new DatabaseDialectHypersonic(connection), connection);
		// The engine reads through the same connection the test writes to, so rows inserted here
		// are visible to the reports.
		engine = new Engine.Builder(new DatabaseEngineImplementation(db, new HypersonicCollaboratorStoredProcedures(db)), null).getEngine();
		IDatabaseDialect dialect = db.getDialect();
		String user = dialect.getNormalizedTableName("user");
		String activity = dialect.getNormalizedTableName("activity");
		db.executeStatement("CREATE TABLE " + user + " (user_id INTEGER, user_login VARCHAR(32), user_lastlogin TIMESTAMP)");
		db.executeStatement("CREATE TABLE " + activity + " (activity_userid INTEGER, activity_startsecs BIGINT, activity_durationsecs INTEGER)");
		String[][] users = { { "1", "ann", "2024-01-10" }, { "2", "bob", "2024-01-20" }, { "3", "cy", "2024-01-10" } };
		for (String[] u : users)
			db.executeStatement("INSERT INTO " + user + " VALUES (" + u[0] + ", '" + u[1] + "', " + dialect.getDateConstant(day(u[2])) + ")");
		Object[][] activities = { { 1, "2024-01-05", 100 }, { 1, "2024-01-12", 50 }, { 2, "2024-01-12", 30 }, { 3, "2023-12-01", 70 } };
		for (Object[] a : activities)
			db.executeStatement("INSERT INTO " + activity + " VALUES (" + a[0] + ", " + day((String) a[1]).getTime() / 1000 + ", " + a[2] + ")");
	}

	@After
	public void tearDown() throws Exception {
		// SHUTDOWN discards the in-memory database, so the next setUp can create the same tables
		// again.
		db.executeStatement("SHUTDOWN");
		TimeZone.setDefault(defaultZone);
	}

	/**
	 * Parses in UTC, so each day is midnight UTC however the default zone is set.
	 */
	private static Date day(String date) throws Exception {
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd");
		format.setTimeZone(UTC);
		return format.parse(date);
	}

	private static Date[] range(final String low, final String high) throws Exception {
		return new Date[] { day(low), day(high) };
	}

	/**
	 * Keeps the first column and turns the second into a long, so it compares equal to the
	 * expected Long whatever numeric type the driver returns; the stream is closed even if a read
	 * fails.
	 */
	private List<Object[]> rows(AbstractDynReport report) {
		List<Object[]> rows = new ArrayList<Object[]>();
		IQueryResultStream data = report.getData(engine, 100);
		try {
			for (Object[] row; (row = data.read()) != null;)
				rows.add(new Object[] { row[0], ((Number) row[1]).longValue() });
		} finally {
			data.close();
		}
		return rows;
	}

	@Test
	public void activityAndLastLoginFiltersBindTheirDates() throws Exception {
		final Date[] period = range("2024-01-01", "2024-02-01");
		UserListReport report = new UserListReport();
		report.addColumn(UserDbColumnSingletons.USER_LOGIN);
		report.addColumn(UserDbColumnSingletons.USER_ACTIVITY);
		// The anonymous subclass fixes the period by overriding getLow and getHigh.
		report.addFilter(new DbFilterUserActivity(UserDbColumnSingletons.USER_ACTIVITY, UTC) {
			@Override
			protected Date getLow() {
				return period[0];
			}

			@Override
			protected Date getHigh() {
				return period[1];
			}
		});
		// With false the rows come highest activity first, as ann with 150 ahead of bob with 30
		// shows.
		report.addOrdering(UserDbColumnSingletons.USER_ACTIVITY, false);

		// cy's only activity lies before the period; ann's two count in full.
		List<Object[]> rows = rows(report);
		assertEquals(2, rows.size());
		// ann's 100 and 50 seconds both fall inside the period, summing to 150; bob has a single
		// 30-second activity.
		assertArrayEquals(new Object[] { "ann", 150L }, rows.get(0));
		assertArrayEquals(new Object[] { "bob", 30L }, rows.get(1));
		// The row count applies the same filter, so it gives the same 2.
		assertEquals(2, report.getNumRows(engine));

		final Date[] lastLogin = range("2024-01-01", "2024-01-20");
		report.addFilter(new DbFilterDate(UserDbColumnSingletons.USER_LASTLOGIN, UTC) {
			@Override
			protected Date getLow() {
				return lastLogin[0];
			}

			@Override
			protected Date getHigh() {
				return lastLogin[1];
			}
		});
		// The range excludes its last day, so bob, last logged in on it, drops out.
		rows = rows(report);
		// bob's last login lies exactly on the high bound and is excluded; ann's lies inside.
		assertEquals(1, rows.size());
		assertArrayEquals(new Object[] { "ann", 150L }, rows.get(0));
		assertEquals(1, report.getNumRows(engine));
	}

	/**
	 * The review reports' phase choices: "inprogress" takes planning, inspection and rework,
	 * "inreview" inspection and rework.
	 */
	@Test
	public void inProgressReportsTakeTheOpenPhasesAndInReviewTheInspectedOnes() throws Exception {
		String review = db.getDialect().getNormalizedTableName("review");
		db.executeStatement("CREATE TABLE " + review + " (review_id INTEGER, review_phaseid INTEGER)");
		// Each row's review_id equals its phase's db code, so the ids read back name exactly the
		// phases the filter kept.
		for (Phase phase : Phase.values())
			db.executeStatement("INSERT INTO " + review + " VALUES (" + phase.getDbCode() + ", " + phase.getDbCode() + ")");
		for (String[] choice : new String[][] { { "inprogress", "[1, 2, 3]" }, { "inreview", "[2, 3]" } }) {
			ReviewListReport report = new ReviewListReport();
			report.addColumn(ReviewDbColumnSingletons.REVIEW_ID);
			IDbFilter phases = ReviewDbFilters.createPhaseFilter();
			// The choice is set through the filter's form input, as a user picking it would set
			// it.
			phases.getFormInput(engine).setValue(choice[0]);
			report.addFilter(phases);
			report.addOrdering(ReviewDbColumnSingletons.REVIEW_ID, true);
			List<Integer> ids = new ArrayList<Integer>();
			IQueryResultStream data = report.getData(engine, 100);
			for (Object[] row; (row = data.read()) != null;)
				ids.add(((Number) row[0]).intValue());
			data.close();
			// choice[0] is the failure message; the ids are compared as text, such as "[2, 3]".
			assertEquals(choice[0], choice[1], ids.toString());
		}
	}

	/**
	 * A completed review's completion date (the end of its last activity) reads as a date and
	 * time in the review report, as the other date columns do.
	 */
	@Test
	public void completionDateReadsAsADate() throws Exception {
		IDatabaseDialect dialect = db.getDialect();
		db.executeStatement("CREATE TABLE " + dialect.getNormalizedTableName("review") + " (review_id INTEGER, review_phaseid INTEGER)");
		db.executeStatement("INSERT INTO " + dialect.getNormalizedTableName("review") + " VALUES (7, " + Phase.COMPLETED.getDbCode() + ")");
		String activity = dialect.getNormalizedTableName("activity");
		// Added here because the activity table made in setUp has no review columns.
		db.executeStatement("ALTER TABLE " + activity + " ADD COLUMN activity_reviewid INTEGER");
		db.executeStatement("ALTER TABLE " + activity + " ADD COLUMN activity_code CHAR(1)");
		// Only bob's activity becomes review 7's; it starts at midnight UTC of its day and lasts
		// 30 seconds.
		db.executeStatement("UPDATE " + activity + " SET activity_reviewid = 7, activity_code = 'R' WHERE activity_userid = 2");
		ReviewListReport report = new ReviewListReport();
		report.addColumn(ReviewDbColumnSingletons.REVIEW_COMPLETION_DATE);
		IQueryResultStream data = report.getData(engine, 100);
		Object[] row = data.read();
		data.close();
		IDataType type = ReviewDbColumnSingletons.REVIEW_COMPLETION_DATE.getDataColumn().getDataType();
		// The expected completion is that start plus the 30-second duration, 30000 ms; both sides
		// go through the column's own formatter, so the check is on the text the report shows.
		assertEquals(type.getAsText(new Date(day("2024-01-12").getTime() + 30000)), type.getAsText(row[0]));
	}
}
