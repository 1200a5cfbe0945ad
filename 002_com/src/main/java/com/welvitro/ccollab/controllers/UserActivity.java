/*
 * Serves a user's activity report as a downloadable CSV file, driven by the request parameters
 * userId, startDate, endDate and mode. doInit loads the reported user, parses both dates in that
 * user's time zone and records an error if the current user may not read the report. doPageLoad
 * then hands off to an attachment controller that streams the rows, or keeps this controller,
 * which writes the collected errors as plain text. The nested Model builds the SQL for the two
 * report modes: time per review, or files opened per review.
 */
package com.welvitro.ccollab.controllers;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.datamodel.Activity;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.UserVersionAction;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.dynreport.impl.review.DbColumnReviewId;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.database.DialectTable;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.CsvDataTable;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnAgeSeconds;
import com.welvitro.html.table.DataColumnDateTime;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.util.DateFormats;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.time.DateUtils;

public class UserActivity extends Controller
{
	public final static int MODE_USER_ACTIVITY = 1;
	public final static int MODE_USER_FILE_ACTIVITY = 2;

	private final static String USER_ID = "userId";
	private final static String START_DATE = "startDate";
	private final static String END_DATE = "endDate";
	private final static String MODE = "mode";

	private User user;
	private Date start;
	private Date end;
	private Model report;

	/**
	 * Formats both dates with the same date format and time zone that doInit parses with, so the
	 * link round-trips to the same calendar days.
	 */
	public static String getUrl(User user, Date start, Date end, int mode)
	{
		Integer userId = user.getId();
		TimeZone timeZone = user.getTimeZone();

		DateFormat dateformat = DateFormats.DATE.getFormat(timeZone);

		ImmutableMap<String, String> query = ImmutableMap.of(USER_ID, userId.toString(), START_DATE,
				dateformat.format(start), END_DATE,
				dateformat.format(end), MODE,
				String.valueOf(mode));

		return CollabReusable.getUrlToControllerRelative(UserActivity.class, query);
	}

	@Override
	public void doInit() throws CollabException
	{
		super.doInit();

		// The mode parameter is not checked here; it is read only later, in emitCsv.
		requireParameters(USER_ID, START_DATE, END_DATE);

		if (haveErrors())
		{
			// Returning early leaves user, report, start and end null, so later steps must not run
			// when errors exist.
			return;
		}

		HttpServletRequest req = getRequest();
		try
		{
			Integer userId = Integer.valueOf(req.getParameter(USER_ID));
			// The report model is created before the dates are parsed, because checkPermissions
			// reads it. Any failure, including an unparseable date, is caught below and stored as
			// an error instead of being thrown.
			this.user = getEngine().loadEngineObjectById(User.class, userId);

			this.report = new Model(user);

			DateFormat dateformat = DateFormats.DATE.getFormat(user.getTimeZone());

			start = dateformat.parse(req.getParameter(START_DATE));
			end = dateformat.parse(req.getParameter(END_DATE));

			checkPermissions();
		}
		catch (Exception e)
		{
			appendError(new CollabException(e));
		}
	}

	@Override
	public Controller doPageLoad(boolean fillFormSuccessful) throws CollabException
	{
		// A redirect from the base class takes precedence over both the CSV download and the error
		// output.
		Controller redirectTo = super.doPageLoad(fillFormSuccessful);

		if (redirectTo != null)
		{
			return redirectTo;
		}

		if (!haveErrors())
		{
			return new CsvReportDecorator();
		}

		return this;
	}

	/**
	 * Non-static inner class, so emitCsv reads the enclosing controller's user, start and end
	 * fields.
	 */
	private class CsvReportDecorator extends AttachmentController
	{
		@Override
		public String getFilename()
		{
			return "userActivity.csv";
		}

		@Override
		public String getMimeType()
		{
			return "text/csv";
		}

		@Override
		public boolean isUserActivityUpdatedOnLoad()
		{
			// Returns false, the base class's switch for updating user activity on load, so
			// serving this download does not trigger that update.
			return false;
		}

		@Override
		public void emitResponse() throws IOException, CollabException
		{
			emitCsv();
		}
	}

	private void requireParameters(String... parameters)
	{
		HttpServletRequest req = getRequest();

		for (String name : parameters)
		{
			if (req.getParameter(name) == null)
			{
				// Each missing parameter adds its own error, so all missing names are reported
				// together.
				appendError(name + " parameter is missing.");
			}
		}
	}

	@Override
	public void emitResponse() throws IOException, CollabException
	{
		emitErrors(getEncodedErrors());
	}

	/**
	 * Records an error if the current user may not view the report.
	 */
	protected void checkPermissions()
	{
		if (!report.isReadableBy(getCurrentUser()))
		{
			appendError("You do not have permission to view this report.");
		}
	}

	/**
	 * Column definitions and the query are both chosen by the same mode number, so the header and
	 * row layouts match. The header is written before any row, and the cursor is closed in the
	 * finally block even when writing a row throws.
	 */
	private void emitCsv() throws IOException
	{
		Model data = new Model(user);

		PrintWriter out = getOutputWriter();

		CsvDataTable table = new CsvDataTable(out);

		int modeNumber = Integer.valueOf(getRequest().getParameter(MODE));

		if (modeNumber == MODE_USER_ACTIVITY)
		{
			table.addColumns(data.getUserActivityColumns());
		}
		else if (modeNumber == MODE_USER_FILE_ACTIVITY)
		{
			table.addColumns(data.getUserFileActivityColumns());
		}

		table.writeHeader();

		IQueryResultStream cursor = null;

		if (modeNumber == MODE_USER_ACTIVITY)
		{
			cursor = data.getUserActivityData(start, end);
		}
		else if (modeNumber == MODE_USER_FILE_ACTIVITY)
		{
			cursor = data.getUserFileActivityData(start, end);
		}

		try
		{
			while (true)
			{
				Object[] row = cursor.read();

				if (row == null)
				{
					break;
				}

				table.writeRow(row);
			}
		}
		finally
		{
			cursor.close();
		}
		table.close();
	}

	/**
	 * Closing the writer flushes the buffered text to the response.
	 */
	protected void emitErrors(Collection<String> errors) throws IOException
	{
		PrintWriter out = getOutputWriter();
		out.println("Error(s) processing your request:");
		for (String error : errors)
		{
			out.println(error);
		}
		out.close();
	}

	protected PrintWriter getOutputWriter() throws IOException
	{
		ServletOutputStream outputStream = getResponse().getOutputStream();
		// Builds a new UTF-8 writer around the response stream on each call.
		return new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"));
	}

	/**
	 * Holds the reported user's engine, stored procedures and SQL dialect, so every query is
	 * generated in the database's own syntax.
	 */
	static class Model
	{

		/**
		 * Maximum number of seconds in an activity; used to widen the date filter on activity start times.
		 */
		private final static int MAX_ACTIVITY_DURATION_SECS = 60 * 60 * 24;

		private User reportedUser;
		private Engine engine;
		private ICollaboratorStoredProcedures storedProcedures;
		private IDatabaseDialect dialect;
		/**
		 * Built per instance, unlike the static user-activity columns, because the date-time
		 * column is constructed with the reported user.
		 */
		private List<? extends IDataColumn> dataUserFileActivityColumns;

		public Model(User user)
		{
			reportedUser = user;
			engine = user.getEngine();
			storedProcedures = engine.getImplData().getStoredProcedures();
			dialect = storedProcedures.getDatabaseDialect();

			dataUserFileActivityColumns = ImmutableList.of(new DbColumnReviewId.DataColumnReviewId("Review ID"),
					new DataColumn("Review Title"),
					new DataColumn("File name"),
					new DataColumnDateTime("File opened on", user));
		}

		public boolean isReadableBy(User principal)
		{
			// A user may always read their own report; anyone else needs report access from the
			// system globals.
			return principal.equals(reportedUser) || canAccessReports(principal);
		}

		private boolean canAccessReports(User principal)
		{
			return engine.getSystemGlobals().getShowReportsAccess().hasAccess(principal);
		}


		/**
		 * Retrieves time spent on each review, both within the given period and in total.
		 *
		 * @param startDate start of the period
		 * @param endDate   end of the period
		 */
		public IQueryResultStream getUserActivityData(Date startDate, Date endDate)
		{
			int userId = reportedUser.getId();

			// Subquery pa totals seconds per review within the period, and ta totals them over all
			// time. The inner join to ta keeps only reviews with activity in the period. The outer
			// joins keep a review even when the user has no assignment on it, leaving the role
			// empty. Output columns follow dataUserActivityColumns: ID, title, role, period
			// seconds, total seconds.
			DialectTable reviewTable = new DialectTable(dialect, Review.class);
			reviewTable.setAlias("r");

			DialectTable assignmentTable = new DialectTable(dialect, Assignment.class);
			DialectTable roleTable = new DialectTable(dialect, Role.class);
			roleTable.setAlias("ro");

			StringBuilder builder = Strings.build(new StringBuilder(),

					"SELECT ", "pa.reviewid",
					", ", reviewTable.get("title"), " reviewtitle",
					", ", roleTable.get("displayName"),

					", pa.duration",
					", ta.duration", " FROM (",
					getUserActivitySql(userId, startDate, endDate), ") pa",

					" INNER JOIN ", reviewTable, " ", reviewTable.getAlias(),
					" ON pa.reviewid = ", reviewTable.get("id"),

					" INNER JOIN ", "(" + getUserActivitySql(userId, null, null) + ")", " ta",
					" ON pa.reviewid = ta.reviewid",

					" LEFT OUTER JOIN ", assignmentTable, " ON pa.reviewid = ", assignmentTable.getField("reviewId"),
					" AND ", assignmentTable.get("userId"), "=", dialect.getIntegerConstant(userId),

					" LEFT OUTER JOIN ", roleTable, " ", roleTable.getAlias(),
					" ON ", assignmentTable.getField("roleId"), "=", roleTable.get("id"),

					" ORDER BY pa.reviewid DESC"
			);

			return executeQuery(storedProcedures, builder.toString());
		}

		public IQueryResultStream getUserFileActivityData(Date startDate, Date endDate)
		{
			int userId = reportedUser.getId();
			String sql = getUserFileActivitySql(userId, startDate, endDate);
			return executeQuery(storedProcedures, sql);
		}

		/**
		 * Shared by all instances; the column order must match the SELECT list in
		 * getUserActivityData.
		 */
		private static List<? extends IDataColumn> dataUserActivityColumns = ImmutableList.of(new DbColumnReviewId.DataColumnReviewId("Review ID"),
				new DataColumn("Review Title"),
				new DataColumn("User's Role"),
				new DataColumnAgeSeconds("Period Activity"),
				new DataColumnAgeSeconds("Review Activity"));

		public List<? extends IDataColumn> getUserActivityColumns()
		{
			return dataUserActivityColumns;
		}

		public List<? extends IDataColumn> getUserFileActivityColumns()
		{
			return dataUserFileActivityColumns;
		}

		private String getUserActivitySql(int userId, Date startDate, Date endDate)
		{
			DialectTable activityTable = new DialectTable(dialect, Activity.class);

			// SQL expression for when an activity ends, in seconds: its start seconds plus its
			// duration.
			String endsecs = "(" + activityTable.getField("startsecs") + "+" + activityTable.getField("durationsecs") + ")";

			StringBuilder builder = Strings.build(new StringBuilder(),

					"SELECT ", activityTable.getField("reviewId"), " reviewid",
					", ", dialect.getSqlSumFunction(activityTable.getField("durationSecs")), " duration",

					" FROM ", activityTable,

					" WHERE ", activityTable.getField("userId"), "=", dialect.getIntegerConstant(userId)

			);

			// Null dates mean no bound, which gives the all-time totals. The first condition keeps
			// activities that end after the period starts, so one that started earlier but
			// overlaps is counted. For example, an activity starting one hour before startDate and
			// lasting two hours is kept.
			if (startDate != null)
			{
				String startsecs = dialect.getIntegerConstant(asSeconds(startDate));

				Strings.build(builder,
						" AND ", startsecs, " < ", endsecs
				);

				// Redundant with the overlap test, but it also bounds startdate: no activity lasts
				// longer than MAX_ACTIVITY_DURATION_SECS, so none starting a day or more before
				// startDate can overlap.
				String startdateLimit = dialect.getDateConstant(DateUtils.addSeconds(startDate, -MAX_ACTIVITY_DURATION_SECS));

				Strings.build(builder,
						" AND ", activityTable.getField("startdate"), ">", startdateLimit

				);
			}

			if (endDate != null)
			{
				String enddate = dialect.getDatetimeConstant(endDate);

				Strings.build(builder,

						" AND ", activityTable.getField("startdate"), "<", enddate
				);

				// Likewise, an activity starting before endDate cannot end more than a day after
				// it, so this extra bound removes no matching rows.
				String endsecsLimit = dialect.getIntegerConstant(asSeconds(endDate) + MAX_ACTIVITY_DURATION_SECS);

				Strings.build(builder,

						" AND ", endsecs, "<", endsecsLimit
				);
			}

			Strings.build(builder,

					" GROUP BY ", activityTable.getField("reviewId")
			);

			return builder.toString();
		}

		private String getUserFileActivitySql(int userId, Date startDate, Date endDate)
		{
			DialectTable uva = new DialectTable(dialect, UserVersionAction.class);
			uva.setAlias("uva");
			DialectTable v = new DialectTable(dialect, Version.class);
			v.setAlias("v");
			DialectTable r = new DialectTable(dialect, Review.class);
			r.setAlias("r");

			StringBuilder sql = Strings.build(new StringBuilder(),

					"SELECT ", uva.getField("reviewId"), " reviewId",
					", ", r.getField("title"), " reviewTitle",
					", ", v.getField("filePath"), " versionFilePath",
					", ", uva.getField("actionDate"), " actionDate",
					" FROM ", uva, " ", uva.getAlias(),
					" INNER JOIN ", r, " ", r.getAlias(), " ON ", r.getField("id"), "=", uva.getField("reviewId"),
					" INNER JOIN ", v, " ", v.getAlias(), " ON ", v.getField("id"), "=", uva.getField("versionId")
			);

			// Tracks whether WHERE has been written yet; the first condition uses WHERE and later
			// ones use AND. With both dates null the query reads WHERE userId = n. With both set
			// it reads WHERE actionDate >= start AND actionDate <= end AND userId = n.
			boolean first = true;

			if (startDate != null)
			{
				Strings.build(sql,
						first ? " WHERE  " : " AND ", uva.getField("actionDate"), " >= ", dialect.getDatetimeConstant(startDate));
				first = false;
			}

			if (endDate != null)
			{
				Strings.build(sql,
						first ? " WHERE  " : " AND ", uva.getField("actionDate"), " <= ", dialect.getDatetimeConstant(endDate));
				first = false;
			}

			// The user filter is always appended, so the query always has a WHERE clause.
			Strings.build(sql,
					first ? " WHERE  " : " AND ", uva.getField("userId"), "=", dialect.getIntegerConstant(userId)
			);

			Strings.build(sql,

					" ORDER BY ", uva.getField("reviewId"), ", ", uva.getField("actionDate")
			);

			return sql.toString();
		}


		@SuppressWarnings("JavaDoc")
		private static int asSeconds(Date date)
		{
			// Integer division drops the milliseconds, so 1500 ms becomes 1 second.
			return (int) (date.getTime() / 1000);
		}

		private static IQueryResultStream executeQuery(ICollaboratorStoredProcedures storedProcedures, String sql)
		{
			IDatabaseDialect dialect = storedProcedures.getDatabaseDialect();
			// Asks the dialect for its largest row limit, so the report is capped only by the
			// database's maximum.
			int limit = dialect.getMaximumLimit();
			return storedProcedures.queryDynamicReport(limit, sql);
		}
	}
}
