/*
 * Turns a report file name plus a map of request filter values into a JasperReports data source.
 * The public entry points match the name against a fixed list and hand off to one private builder
 * per report. Most builders parse StartDate and EndDate, run one stored-procedure query on the
 * engine, and wrap the result stream with the field names that report uses. Two builders may wrap
 * the stream in a permission-checking source instead, depending on the current user. The
 * review-detail builders load a single review and return one in-memory row or no rows. No state is
 * kept between calls beyond the shared date patterns.
 */
package com.welvitro.ccollab.report;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.data.JRMapArrayDataSource;

import org.apache.commons.lang.time.DateUtils;

public abstract class ReportDataSourceFactory {
	
	/**
	 * Formats accepted for StartDate and EndDate, tried in order by DateUtils.parseDate: a date
	 * alone matches the first, and a date with hours, minutes and seconds matches the second; any
	 * other shape makes parseDate throw ParseException.
	 */
	private static final String[] DATE_PATTERNS = new String[] {
		"yyyy-MM-dd",
		"yyyy-MM-dd HH:mm:ss"
	};
	
	/**
	 * Runs as the engine's system user, so the permission decision in the changes-list and
	 * reviews-by-changelist builders is made for that user rather than for a caller.
	 */
	public static JRDataSource getDataSource(Engine engine, String reportName, Map<String, ? extends Object> filterParameters) {
		return getDataSource(engine, reportName, filterParameters, engine.userGetSystem());
	}
	
	/**
	 * Matches the report name exactly and case-sensitively against the known .jasper file names;
	 * the review_detail_summary, _materials and _metrics names all end up in the same single-row
	 * review source, and only two builders receive currentUser. An unrecognised name is printed to
	 * standard output and yields null, so callers must handle a null source.
	 */
	public static JRDataSource getDataSource(Engine engine, String reportName, Map<String, ? extends Object> filterParameters, User currentUser) {
		if ("changeslist.jasper".equals(reportName)) {
			return getChangesListDataSource(engine, filterParameters, currentUser);
		} else if ("defectlist.jasper".equals(reportName)) {
			return getDefectListDataSource(engine, filterParameters);
		} else if ("defectsbyuser.jasper".equals(reportName)) {
			return getDefectsByUserDataSource(engine, filterParameters);
		} else if ("metricsbydefectseverity.jasper".equals(reportName)) {
			return getMetricsByDefectSeverityDataSource(engine, filterParameters);
		} else if ("metricsbydefecttype.jasper".equals(reportName)) {
			return getMetricsByDefectTypeDataSource(engine, filterParameters);
		} else if ("metricsbyreview.jasper".equals(reportName)) {
			return getMetricsByReviewDataSource(engine, filterParameters);
		} else if ("review_detail.jasper".equals(reportName)) {
			return getReviewDetailDataSource(engine, filterParameters);
		} else if ("review_detail_summary.jasper".equals(reportName)) {
			return getReviewDetailSummaryDataSource(engine, filterParameters);
		} else if ("review_detail_materials.jasper".equals(reportName)) {
			return getReviewDetailMaterialsDataSource(engine, filterParameters);
		} else if ("review_detail_participants.jasper".equals(reportName)) {
			return getReviewDetailParticipantsDataSource(engine, filterParameters);
		} else if ("review_detail_defects.jasper".equals(reportName)) {
			return getReviewDetailDefectsDataSource(engine, filterParameters);
		} else if ("review_detail_metrics.jasper".equals(reportName)) {
			return getReviewDetailMetricsDataSource(engine, filterParameters);
		} else if ("reviewlist.jasper".equals(reportName)) {
			return getReviewListDataSource(engine, filterParameters);
		} else if ("reviewsbychangelist.jasper".equals(reportName)) {
			return getReviewsByChangelistDataSource(engine, filterParameters, currentUser);
		} else if ("unreviewedchanges.jasper".equals(reportName)) {
			return getUnreviewedChangesDataSource(engine, filterParameters);
		} else if ("userlist.jasper".equals(reportName)) {
			return getUserListDataSource(engine, filterParameters);
		} else {
			System.out.println("No data source for " + reportName);
			return null;
		}
	}
	
	/**
	 * The permission flag is computed once and used twice: it is passed into the query and it also
	 * picks the wrapper, so both steps follow the same decision.
	 */
	private static JRDataSource getChangesListDataSource(Engine engine, Map<String, ? extends Object> filterParameters, User currentUser) {
		ICollaboratorStoredProcedures storedProcs = engine.getImplData().getStoredProcedures();
		// Filter values are cast to String, so a non-string value throws ClassCastException; a
		// missing key gives null, which DateUtils.parseDate rejects with IllegalArgumentException
		// rather than ParseException, so that case is not turned into AssertionError.
		String startDateString = (String) filterParameters.get("StartDate");
		String endDateString = (String) filterParameters.get("EndDate");
		Date startDate = null;
		Date endDate = null;
		try {
			startDate = DateUtils.parseDate(startDateString, DATE_PATTERNS);
			endDate = DateUtils.parseDate(endDateString, DATE_PATTERNS);
		} catch (ParseException pe) {
			// A value matching neither pattern ends here as an AssertionError with no message;
			// being an Error, it passes through handlers that only catch Exception.
			throw new AssertionError();
		}
		boolean doPermsProcessing = engine.getSystemGlobals().getShowReportsAccess().doPermsProcessing(currentUser);
		IQueryResultStream queryResult = storedProcs.queryReportChangesList(startDate, endDate, doPermsProcessing);
		if (doPermsProcessing) {
			return new PermsCheckingQueryResultDataSource(queryResult, 
					new String[] { "scmid", "date", "comment", "changelist_id" }, 
					currentUser, 
					3, 
					4, 
					storedProcs.getDatabaseDialect());
		} else {
			// Plain wrapper when no permission processing applies, with the same field names in
			// the same order as the checked branch.
			return new QueryResultDataSource(queryResult, 
					new String[] { "scmid", "date", "comment", "changelist_id" });
		}
	}
	
	/**
	 * Defect list over the parsed date range; the same parse-then-query-then-wrap shape repeats in
	 * the other date-range builders below, and only the query and field names differ.
	 */
	private static JRDataSource getDefectListDataSource(Engine engine, Map<String, ? extends Object> filterParameters) {
		ICollaboratorStoredProcedures storedProcs = engine.getImplData().getStoredProcedures();
		String startDateString = (String) filterParameters.get("StartDate");
		String endDateString = (String) filterParameters.get("EndDate");
		Date startDate = null;
		Date endDate = null;
		try {
			startDate = DateUtils.parseDate(startDateString, DATE_PATTERNS);
			endDate = DateUtils.parseDate(endDateString, DATE_PATTERNS);
		} catch (ParseException pe) {
			throw new AssertionError();
		}
		IQueryResultStream queryResult = storedProcs.queryReportDefectList(startDate, endDate);
		return new QueryResultDataSource(queryResult, 
				new String[] { "id", "creation_date", "review_id", "user_name", "user_email", "defect_text", "version_path" });
	}
	
	private static JRDataSource getDefectsByUserDataSource(Engine engine, Map<String, ? extends Object> filterParameters) {
		ICollaboratorStoredProcedures storedProcs = engine.getImplData().getStoredProcedures();
		String startDateString = (String) filterParameters.get("StartDate");
		String endDateString = (String) filterParameters.get("EndDate");
		Date startDate = null;
		Date endDate = null;
		try {
			startDate = DateUtils.parseDate(startDateString, DATE_PATTERNS);
			endDate = DateUtils.parseDate(endDateString, DATE_PATTERNS);
		} catch (ParseException pe) {
			throw new AssertionError();
		}
		IQueryResultStream queryResult = storedProcs.queryReportDefectsByUser(startDate, endDate);
		return new QueryResultDataSource(queryResult, 
				new String[] { "name", "defects", "reviews" });
	}
	
	/**
	 * Returns the same three field names as the defect-type builder below; only the stored
	 * procedure called differs.
	 */
	private static JRDataSource getMetricsByDefectSeverityDataSource(Engine engine, Map<String, ? extends Object> filterParameters) {
		ICollaboratorStoredProcedures storedProcs = engine.getImplData().getStoredProcedures();
		String startDateString = (String) filterParameters.get("StartDate");
		String endDateString = (String) filterParameters.get("EndDate");
		Date startDate = null;
		Date endDate = null;
		try {
			startDate = DateUtils.parseDate(startDateString, DATE_PATTERNS);
			endDate = DateUtils.parseDate(endDateString, DATE_PATTERNS);
		} catch (ParseException pe) {
			throw new AssertionError();
		}
		IQueryResultStream queryResult = storedProcs.queryReportMetricByDefectSeverity(startDate, endDate);
		return new QueryResultDataSource(queryResult, 
				new String[] { "title", "description", "total" });
	}
	
	private static JRDataSource getMetricsByDefectTypeDataSource(Engine engine, Map<String, ? extends Object> filterParameters) {
		ICollaboratorStoredProcedures storedProcs = engine.getImplData().getStoredProcedures();
		String startDateString = (String) filterParameters.get("StartDate");
		String endDateString = (String) filterParameters.get("EndDate");
		Date startDate = null;
		Date endDate = null;
		try {
			startDate = DateUtils.parseDate(startDateString, DATE_PATTERNS);
			endDate = DateUtils.parseDate(endDateString, DATE_PATTERNS);
		} catch (ParseException pe) {
			throw new AssertionError();
		}
		IQueryResultStream queryResult = storedProcs.queryReportMetricByDefectType(startDate, endDate);
		return new QueryResultDataSource(queryResult, 
				new String[] { "title", "description", "total" });
	}
	
	private static JRDataSource getMetricsByReviewDataSource(Engine engine, Map<String, ? extends Object> filterParameters) {
		ICollaboratorStoredProcedures storedProcs = engine.getImplData().getStoredProcedures();
		String startDateString = (String) filterParameters.get("StartDate");
		String endDateString = (String) filterParameters.get("EndDate");
		Date startDate = null;
		Date endDate = null;
		try {
			startDate = DateUtils.parseDate(startDateString, DATE_PATTERNS);
			endDate = DateUtils.parseDate(endDateString, DATE_PATTERNS);
		} catch (ParseException pe) {
			throw new AssertionError();
		}
		IQueryResultStream queryResult = storedProcs.queryReportMetricsByReview(startDate, endDate);
		return new QueryResultDataSource(queryResult, 
				new String[] { "id", "defects", "title" });
	}
	
	/**
	 * Keyed by a numeric ReviewId instead of a date range: Integer.parseInt turns a missing or
	 * non-numeric id (null, "", "12a") into NumberFormatException, which becomes AssertionError.
	 * Whether the review exists is not checked here, unlike the review-detail builders.
	 */
	private static JRDataSource getReviewDetailDefectsDataSource(Engine engine, Map<String, ? extends Object> filterParameters) {
		ICollaboratorStoredProcedures storedProcs = engine.getImplData().getStoredProcedures();
		String reviewIdString = (String) filterParameters.get("ReviewId");
		int reviewId;
		try {
			reviewId = Integer.parseInt(reviewIdString);
		} catch (NumberFormatException nfe) {
			throw new AssertionError();
		}
		IQueryResultStream queryResult = storedProcs.queryReportReviewDetailDefects(reviewId);
		return new QueryResultDataSource(queryResult, 
				new String[] { "id", "creation_date", "defect_text", "user_name", "user_email" });
	}
	
	/**
	 * Delegates to getBasicReviewDataSource, as the summary and metrics builders also do, so all
	 * three reports get the same row of id, created and title.
	 */
	private static JRDataSource getReviewDetailMaterialsDataSource(Engine engine, Map<String, ? extends Object> filterParameters) {
		return getBasicReviewDataSource(engine, filterParameters);
	}
	
	private static JRDataSource getReviewDetailMetricsDataSource(Engine engine, Map<String, ? extends Object> filterParameters) {
		return getBasicReviewDataSource(engine, filterParameters);
	}
	
	/**
	 * Id parsing and its failure cases follow the defects builder above; only the query and field
	 * names differ.
	 */
	private static JRDataSource getReviewDetailParticipantsDataSource(Engine engine, Map<String, ? extends Object> filterParameters) {
		ICollaboratorStoredProcedures storedProcs = engine.getImplData().getStoredProcedures();
		String reviewIdString = (String) filterParameters.get("ReviewId");
		int reviewId;
		try {
			reviewId = Integer.parseInt(reviewIdString);
		} catch (NumberFormatException nfe) {
			throw new AssertionError();
		}
		IQueryResultStream queryResult = storedProcs.queryReportReviewDetailParticipants(reviewId);
		return new QueryResultDataSource(queryResult, 
				new String[] { "role", "timeinreview", "username" });
	}
	
	private static JRDataSource getReviewDetailSummaryDataSource(Engine engine, Map<String, ? extends Object> filterParameters) {
		return getBasicReviewDataSource(engine, filterParameters);
	}
	
	/**
	 * Yields one row holding only review_id, after confirming the review loads. A missing review
	 * gives JREmptyDataSource(0), which produces no rows. Example: ReviewId "42" with an existing
	 * review yields one row {review_id=42}, holding the parsed int autoboxed to an Integer.
	 */
	private static JRDataSource getReviewDetailDataSource(Engine engine, Map<String, ? extends Object> filterParameters) {
		String reviewIdString = (String) filterParameters.get("ReviewId");
		int reviewId;
		try {
			reviewId = Integer.parseInt(reviewIdString);
		} catch (NumberFormatException nfe) {
			throw new AssertionError();
		}
		if (engine.loadEngineObjectById(Review.class, reviewId) == null) {
			return new JREmptyDataSource(0);
		}
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("review_id", reviewId);
		// JRMapArrayDataSource reads one map per array element as one row, so this single-element
		// array gives exactly one row.
		HashMap[] resultArray = new HashMap[] { resultMap };
		return new JRMapArrayDataSource(resultArray);
	}
	
	private static JRDataSource getReviewListDataSource(Engine engine, Map<String, ? extends Object> filterParameters) {
		ICollaboratorStoredProcedures storedProcs = engine.getImplData().getStoredProcedures();
		String startDateString = (String) filterParameters.get("StartDate");
		String endDateString = (String) filterParameters.get("EndDate");
		String showCompletedString = (String) filterParameters.get("ShowCompleted");
		// Passed to the query as given, and null when the parameter is absent.
		String creatorName = (String) filterParameters.get("CreatorName");
		// Only the exact string "0" turns completed off; "1", "false" or a missing ShowCompleted
		// all leave it true.
		boolean completed = !"0".equals(showCompletedString);
		Date startDate = null;
		Date endDate = null;
		try {
			startDate = DateUtils.parseDate(startDateString, DATE_PATTERNS);
			endDate = DateUtils.parseDate(endDateString, DATE_PATTERNS);
		} catch (ParseException pe) {
			throw new AssertionError();
		}
		IQueryResultStream queryResult = storedProcs.queryReportReviewList(startDate, endDate, completed, creatorName);
		return new QueryResultDataSource(queryResult, 
				new String[] { "id", "title", "creationdate", "phase", "user", "email", "assignments" });
	}
	
	/**
	 * Unlike the changes-list builder, the permission flag is not passed into the query; it is
	 * checked after the query has run and only decides the wrapper. ChangelistId stays text and is
	 * not parsed here.
	 */
	private static JRDataSource getReviewsByChangelistDataSource(Engine engine, Map<String, ? extends Object> filterParameters, User currentUser) {
		ICollaboratorStoredProcedures storedProcs = engine.getImplData().getStoredProcedures();
		String startDateString = (String) filterParameters.get("StartDate");
		String endDateString = (String) filterParameters.get("EndDate");
		String changelistIdString = (String) filterParameters.get("ChangelistId");
		String creatorName = (String) filterParameters.get("ChangelistAuthor");
		Date startDate = null;
		Date endDate = null;
		try {
			startDate = DateUtils.parseDate(startDateString, DATE_PATTERNS);
			endDate = DateUtils.parseDate(endDateString, DATE_PATTERNS);
		} catch (ParseException pe) {
			throw new AssertionError();
		}
		IQueryResultStream queryResult = storedProcs.queryReportReviewsByChangelist(startDate, endDate, changelistIdString, creatorName);
		if (engine.getSystemGlobals().getShowReportsAccess().doPermsProcessing(currentUser)) {
			return new PermsCheckingQueryResultDataSource(queryResult, 
					new String[] { "review_id", "title", "author", "scm_id", "changelist_date", "phase_title" }, 
					currentUser, 
					6, 
					0, 
					storedProcs.getDatabaseDialect());
		} else {
			return new QueryResultDataSource(queryResult, 
					new String[] { "review_id", "title", "author", "scm_id", "changelist_date", "phase_title" });
		}
	}
	
	/**
	 * Uses the same filters as reviews-by-changelist (ChangelistId kept as text, ChangelistAuthor
	 * as the author) but never applies a permission wrapper.
	 */
	private static JRDataSource getUnreviewedChangesDataSource(Engine engine, Map<String, ? extends Object> filterParameters) {
		ICollaboratorStoredProcedures storedProcs = engine.getImplData().getStoredProcedures();
		String startDateString = (String) filterParameters.get("StartDate");
		String endDateString = (String) filterParameters.get("EndDate");
		String changelistIdString = (String) filterParameters.get("ChangelistId");
		String author = (String) filterParameters.get("ChangelistAuthor");
		Date startDate = null;
		Date endDate = null;
		try {
			startDate = DateUtils.parseDate(startDateString, DATE_PATTERNS);
			endDate = DateUtils.parseDate(endDateString, DATE_PATTERNS);
		} catch (ParseException pe) {
			throw new AssertionError();
		}
		IQueryResultStream queryResult = storedProcs.queryReportUnreviewedChangelists(startDate, endDate, changelistIdString, author);
		return new QueryResultDataSource(queryResult, 
				new String[] { "id", "date", "author", "comment", "scm_id" });
	}
	
	/**
	 * Filters only by login and full name, each passed as given and null when absent; no dates are
	 * parsed, so this builder never raises AssertionError.
	 */
	private static JRDataSource getUserListDataSource(Engine engine, Map<String, ? extends Object> filterParameters) {
		ICollaboratorStoredProcedures storedProcs = engine.getImplData().getStoredProcedures();
		String login = (String) filterParameters.get("UserLogin");
		String fullname = (String) filterParameters.get("UserFullname");
		IQueryResultStream queryResult = storedProcs.queryReportUserlist(login, fullname);
		return new QueryResultDataSource(queryResult, 
				new String[] { "user_id", "user_name", "user_login", "user_email", "user_phone", "user_lastactivity", "user_active" });
	}
	
	/**
	 * Loads the review once and returns one row with id, created and title, or no rows when no
	 * review has that id; a malformed id fails as in the other review builders.
	 */
	private static JRDataSource getBasicReviewDataSource(Engine engine, Map<String, ? extends Object> filterParameters) throws AssertionError {
		String reviewIdString = (String) filterParameters.get("ReviewId");
		int reviewId;
		try {
			reviewId = Integer.parseInt(reviewIdString);
		} catch (NumberFormatException nfe) {
			throw new AssertionError();
		}
		Review review = engine.loadEngineObjectById(Review.class, reviewId);
		if (review == null) {
			return new JREmptyDataSource(0);
		}
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("id", reviewId);
		// The creation date is rebuilt as a java.sql.Timestamp from its millisecond value, so the
		// created field's runtime type is Timestamp, not a plain Date.
		resultMap.put("created", new Timestamp(review.getCreationDate().getTime()));
		resultMap.put("title", review.getTitle());
		HashMap[] resultArray = new HashMap[] { resultMap };
		return new JRMapArrayDataSource(resultArray);
	}
	
}
