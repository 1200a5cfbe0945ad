/*
 * Renders an HTML detail report on one user, chosen through a GET form whose participant selector
 * starts at the viewer's own login and whose activity range starts at a one-week span. doInit
 * builds that form. print then resolves the selected login to a User and checks that the viewer is
 * that user or has report access. It then prints an overview table, the user's group memberships
 * when groups are supported, and two activity tables. Both activity tables stream rows from the
 * UserActivity.Model that print stores in report, so print must set it before they run. The static
 * getUrl methods build links that prefill and submit this form from other pages.
 */
package com.welvitro.ccollab.controllers;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.dynreport.ReportState;
import com.welvitro.ccollab.dynreport.impl.DbFilterByUser;
import com.welvitro.ccollab.dynreport.impl.user.UserDbColumnSingletons;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.html.TitleBox;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputDateFilter;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnAge;
import com.welvitro.html.table.DataColumnDateTime;
import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.html.table.DataTable;
import com.welvitro.text.AbstractTextDecorator;
import com.welvitro.util.DateFormats;
import com.welvitro.util.Strings;
import com.welvitro.util.Workweek;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.owasp.esapi.ESAPI;

public class UserDetailReport extends DetailReportBase {

	/**
	 * Created anew in each print call for the selected user, and only after the access checks
	 * pass; it is null before that.
	 */
	private UserActivity.Model report;

	private IFormInput userLoginSelect;
	private InputDateFilter activityRangeInput;
	private Form form;

	private static final DateFormats DATE_FORMAT = DateFormats.DATETIME_WITH_TZ;

	private static final String USER_ID = "userId";
	private static final String USER_LOGIN = "userLogin";
	private static final String ACTIVITY_PERIOD = "activityPeriod";
	private static final String FORM_NAME = "userDetail";

	/**
	 * Leaves out groups of type ALL_USERS, so the Groups box lists only the other groups the user
	 * belongs to.
	 */
	private static final Predicate<GroupDescription> REPORTED_GROUP = new Predicate<GroupDescription>() {
		public boolean apply(GroupDescription group) {
			return !GroupDescription.GroupType.ALL_USERS.equals(group.getType());
		}
	};

	//- Reporter base iface
	
	@Override
	public String getPageTitle() {
		return "User Detail Report";
	}
	
	//- Report business logic

	public static String getUrl(int userId, TimeZone userTimeZone, Date low, Date high) {
		// Starts from this controller's relative URL and adds the user id. The range keys come
		// from an InputDateFilter with the same name and time zone handling as activityRangeInput,
		// so they have the shape that input produces.
		StringBuilder url = new StringBuilder(CollabReusable.getUrlToControllerRelative(UserDetailReport.class));
		Strings.build(url, "&", USER_ID, "=", userId);
		if (userTimeZone != null && (low != null || high != null)) { // Append activity range only if at least one of its bounds is set
			InputDateFilter dateFilter = new InputDateFilter(userTimeZone);
			dateFilter.setName(ACTIVITY_PERIOD);
			dateFilter.setValues(low, high);
			// Each entry of the filter's form data becomes one &key=value pair after the user id.
			Map<String, String> data = dateFilter.getFormData(false);
			for (Map.Entry<String, String> entry : data.entrySet()) {
				Strings.build(url, "&", entry.getKey(), "=", entry.getValue());
			}
		}
		// Concatenates to formSubmitteduserDetail=1, a flag keyed by the form name, so the link
		// arrives with the form marked as submitted.
		Strings.build(url, "&formSubmitted", FORM_NAME, "=1");
		return url.toString();
	}

	/**
	 * A null time zone and null bounds make the overload above skip the range parameters entirely.
	 */
	public static String getUrl(int userId) {
		return getUrl(userId, null, null, null);
	}

	/**
	 * Builds the options form. Because the selector defaults to the viewer's login, a request
	 * without parameters reports on the viewer.
	 */
	@Override
	public void doInit() throws CollabException {
		form = new Form();
		form.setMethod("GET"); // Have to do this since this controller can be called from other reports/page (with get form data)
		form.setName(FORM_NAME);
		form.setSubmitTitle("Run");
		addForm(form);
		userLoginSelect = new DbFilterByUser(DbFilterByUser.ParticipantType.ANY, "Participant").getFormInput(engine);
		userLoginSelect.setName(USER_LOGIN);
		userLoginSelect.setValue(userCurrent.getLogin());
		form.addInput(userLoginSelect);
		activityRangeInput = new InputDateFilter(userCurrent.getTimeZone());
		activityRangeInput.setName(ACTIVITY_PERIOD);
		activityRangeInput.setTitle("Activity Period");

		
		// highDate is lowDate plus one WEEK_OF_MONTH, exactly seven days later. If lowDate is a
		// Monday, highDate is the next Monday at the same time of day.
		Calendar lowDate = Workweek.getMondayBefore(Calendar.getInstance(userCurrent.getTimeZone()));
		Calendar highDate = (Calendar)lowDate.clone();
		highDate.add(Calendar.WEEK_OF_MONTH, 1);
		
		activityRangeInput.setValues(lowDate.getTime(), highDate.getTime());
		
		form.addInput(activityRangeInput);
	}

	/**
	 * Output order matters: options box, then the checks, then the report sections. A failed check
	 * still leaves the form on the page so the viewer can pick another user.
	 */
	@Override
	public void print(HtmlWriter out) throws IOException, CollabException {
		// The options box and its Printable link are left out in printable view.
		if (!isPrintable()) {
			TitleBox titleBox = new TitleBox("Report Options");
			titleBox.addMenuItem(new TitleBox.MenuItem("Printable", PRINTABLE_FORMAT_ICON, 
															   "Open in a printable format.", 
															   getPrintableFormatUrl()));
			titleBox.printTitleBoxStart(out);
			form.printAsLongForm(this, out);
			titleBox.printTitleBoxEnd(out);
		}
		User user = getUser();
		if (user == null) {
			printError(out, "You must specify a user.");
			return;
		}
		// A viewer may always see their own report; viewing anyone else needs the global
		// show-reports access.
		if (!userCurrent.equals(user) && !canAccessReports()) {
			printError(out, "You do not have permission to view this User Detail Report.");
			return;
		}
		printGeneralInfo(out);
		if (Product.getFeatures().supportsGroups()) {
			printGroups(out);
		}
		// Must come before both activity printers, which read report without a null check.
		report = new UserActivity.Model(getUser());
		printUserActivity(out);
		printUserFileActivity(out);
	}

	/**
	 * Looks up the selected login again on every call, so the overview, the groups box and the CSV
	 * links each repeat this lookup. A NumberFormatException is turned into null, which print
	 * reports as "You must specify a user."
	 */
	private User getUser() {
		try {
			String login = userLoginSelect.getValue();
			return getEngine().userByLogin(login);
		}
		catch (NumberFormatException e) {
			return null;
		}
	}
	
	private void printGeneralInfo(HtmlWriter out) throws IOException {
		final TitleBox titleBox = new TitleBox("Overview");
		titleBox.printTitleBoxStart(out);
		
		final User user = getUser();
		// The overview's date columns use the reported user's time zone, while the period text
		// from getHumanReadableUserActivityPeriod uses the viewer's.
		final TimeZone timeZone = user.getTimeZone();
		
		final DataTable table = new DataTable();
		ArrayList<Object> data = Lists.newArrayListWithExpectedSize(15);
		// Each column is added on the same line as its value, so column i lines up with data index
		// i. Move or remove them in pairs.
		table.addColumn(new DataColumnNumeric("ID"));            data.add(user.getId());
		table.addColumn(new DataColumn("Login"));                data.add(user.getLogin());
		table.addColumn(new DataColumn("Name"));                 data.add(user.getDisplayName());
		table.addColumn(new DataColumn("E-mail"));               data.add(user.getEmail());
		table.addColumn(new DataColumn("Phone"));                data.add(user.getPhone());
		table.addColumn(new DataColumn("Time Zone"));            data.add(timeZone.getID());
		table.addColumn(new DataColumnDateTime("Last Login", timeZone, DATE_FORMAT));   data.add(user.getLastLogin());
		table.addColumn(new DataColumnDateTime("Last Activity", timeZone, DATE_FORMAT));   data.add(user.getLastActivity());
		table.addColumn(new DataColumnDateTime("Last Logout", timeZone, DATE_FORMAT));   data.add(user.getLastLogout());
		table.addColumn(new DataColumn("Admin"));                data.add(user.isAdministrator() ? "Yes" : "No");
		table.addColumn(new DataColumn("Enabled"));              data.add(user.isActive() ? "Yes" : "No");
		table.addRow(data.toArray());
		table.printSideways(out, getEngine(), CollabReusable.getDefaultTextDecorator(), 4);
		
		titleBox.printTitleBoxEnd(out);
	}

	private void printGroups(HtmlWriter out) throws IOException {
		final TitleBox titleBox = new TitleBox("Groups");
		
		final User user = getUser();
		// Filters the user's groups with REPORTED_GROUP, then sorts them by title.
		final ArrayList<GroupDescription> groups = Lists.newArrayList(Iterators.filter(engine.groupsByUser(user).iterator(), REPORTED_GROUP));
		Collections.sort(groups, GroupDescription.ALPHA_BY_TITLE);
		
		titleBox.printTitleBoxStart(out);
		if (groups.size() == 0) {
			out.print("<p>This user is not a member of any groups.</p>");
		}
		else {
			groupTable(groups).print(out, engine);
		}
		titleBox.printTitleBoxEnd(out);
	}
	
	/**
	 * Reads every row before printing anything, so that rowCount can decide between the table and
	 * the no-activity message, and the total is known. The stream is closed in finally even if
	 * adding a row fails.
	 */
	private void printUserActivity(HtmlWriter out) throws IOException {
		Date low = activityRangeInput.getLow();
		Date high = activityRangeInput.getHigh();
		
		final TitleBox titleBox = new TitleBox("User Activity");
		titleBox.addMenuItem(new TitleBox.MenuItem("CSV", IconImage.CSV, "CSV", getUserActvitiyCSVURL()));
		
		final DataTable dataTable = new DataTable();
		dataTable.addColumns(report.getUserActivityColumns());
		int rowCount = 0;
		int totalPeriodActivity = 0;
		final IQueryResultStream results = getUserActivityData(low, high);
		try {
			Object[] row;
			while ((row = results.read()) != null) {
				rowCount++;
				// Column 3 is summed as seconds of activity. A non-numeric cell counts as zero, so
				// nulls do not break the total.
				totalPeriodActivity += intValueOrZero(row[3]);
				dataTable.addRow(row);
			}
		} finally {
			results.close();
		}
		titleBox.printTitleBoxStart(out);
		
		if (rowCount == 0) {
			out.print("<p>This user had no review activity during the selected time period.</p>");
		} else {
			out.print("<h4><ul><li>Displaying: ");
			// The period text is HTML-encoded with ESAPI before it is written into the page.
			out.print(ESAPI.encoder().encodeForHTML(getHumanReadableUserActivityPeriod(low, high)));
			out.print("</li></ul></h4>");
			out.print("<br>");
			dataTable.print(out, getEngine());
			
			final TitleBox totalBox = new TitleBox("Total");
			final DataTable totalTable = new DataTable();
			totalTable.addColumn(new DataColumnAge("Period Activity"));
			// DataColumnAge is given milliseconds. Rows with 120 and 30 seconds give 150, which
			// becomes 150000.
			totalTable.addRow(toMilliseconds(totalPeriodActivity));
			totalBox.printTitleBoxStart(out);
			totalTable.printSideways(out, engine, CollabReusable.getDefaultTextDecorator(), 2);
			totalBox.printTitleBoxEnd(out);
		}
		titleBox.printTitleBoxEnd(out);
	}

	/**
	 * Same flow as printUserActivity but with the file-activity columns and no total box.
	 */
	private void printUserFileActivity(HtmlWriter out) throws IOException {
		Date low = activityRangeInput.getLow();
		Date high = activityRangeInput.getHigh();
		
		final TitleBox titleBox = new TitleBox("User File Activity");
		titleBox.addMenuItem(new TitleBox.MenuItem("CSV", IconImage.CSV, "CSV", getUserFileActvitiyCSVURL()));
		
		final DataTable dataTable = new DataTable();
		dataTable.addColumns(report.getUserFileActivityColumns());
		int rowCount = 0;
		final IQueryResultStream results = getUserFileActivityData(low, high);
		try {
			Object[] row;
			while ((row = results.read()) != null) {
				rowCount++;
				dataTable.addRow(row);
			}
		} finally {
			results.close();
		}
		titleBox.printTitleBoxStart(out);
		
		if (rowCount == 0) {
			out.print("<p>This user had no review activity during the selected time period.</p>");
		} else {
			out.print("<h4><ul><li>Displaying: ");
			out.print(ESAPI.encoder().encodeForHTML(getHumanReadableUserActivityPeriod(low, high)));
			out.print("</li></ul></h4>");
			out.print("<br>");
			dataTable.print(out, getEngine());
		}
		titleBox.printTitleBoxEnd(out);
	}

	/**
	 * The two CSV link builders differ only by the final argument to UserActivity.getUrl: 1 here
	 * and 2 for file activity.
	 */
	private String getUserActvitiyCSVURL() {
		Date low = activityRangeInput.getLow();
		Date high = activityRangeInput.getHigh();
		return UserActivity.getUrl(getUser(), low, high, 1);
	}

	private String getUserFileActvitiyCSVURL() {
		Date low = activityRangeInput.getLow();
		Date high = activityRangeInput.getHigh();
		return UserActivity.getUrl(getUser(), low, high, 2);
	}

	/**
	 * Chooses the wording by which bounds are set. For example, low set and high null gives
	 * "Activity beginning at " followed by low in the viewer's zone.
	 */
	private String getHumanReadableUserActivityPeriod(Date low, Date high) {
		DateFormat dateFormat = DATE_FORMAT.getFormat(userCurrent.getTimeZone());
		if (low != null && high != null) {
            return "Activity between " + dateFormat.format(low) + " and " + dateFormat.format(high);
		} else if (low != null) {
			return "Activity beginning at " + dateFormat.format(low);
		} else if (high != null) {
			return "Activity ending at " + dateFormat.format(high);
		} else {
			return "All activity";
		}
	}

	/**
	 * Non-numbers pass through unchanged. A Number is widened to long before multiplying, so 90
	 * becomes 90000L without int overflow.
	 */
	private Object toMilliseconds(Object object) {
		if (! (object instanceof Number)) {
			return object;
		}
		final Number seconds = (Number) object;
		return new Long(1000 * seconds.longValue());
	}

	
	private IQueryResultStream getUserActivityData(Date low, Date high) {
		return report.getUserActivityData(low, high);
	}
	
	private IQueryResultStream getUserFileActivityData(Date low, Date high) {
		return report.getUserFileActivityData(low, high);
	}
	
	/**
	 * intValue truncates fractional numbers, and null or any non-Number gives 0.
	 */
	private int intValueOrZero(Object object) {
		if (object instanceof Number) {
			return ((Number)object).intValue();
		} else {
			return 0;
		}
	}

	/**
	 * Group-id cell rendered as a link to the user list report, filtered to that group.
	 */
	private static class LinkedGroupColumn extends DataColumn {

		public LinkedGroupColumn(String name) {
			super(name);
		}

		@Override
		public String getHtmlContent(Engine engine, Object obj, AbstractTextDecorator decorator, Browser browser) {
			final String groupId = getContent(obj);
			return "<a href=\"" + getGroupListUrl(groupId) + "\">" + groupId + "</a>";
		}

		/**
		 * Built once when the class loads: a ReportState showing six user columns, sorted by name
		 * and then by login, serialized to a query string that ends with groupFilter= so that a
		 * group id can be appended.
		 */
		private static final String GROUP_USER_LIST_URL_BASE;
		static {
			final ReportState state = new ReportState();
			state.setReportTitle("Group Membership Report");
			state.setColumnVisibility(UserDbColumnSingletons.USER_ID, true);
			state.setColumnVisibility(UserDbColumnSingletons.USER_LOGIN, true);
			state.setColumnVisibility(UserDbColumnSingletons.USER_NAME, true);
			state.setColumnVisibility(UserDbColumnSingletons.USER_EMAIL, true);
			state.setColumnVisibility(UserDbColumnSingletons.USER_PHONE, true);
			state.setColumnVisibility(UserDbColumnSingletons.USER_LASTLOGIN, true);
			state.setColumnOrdering(0, UserDbColumnSingletons.USER_NAME, true);
			state.setColumnOrdering(1, UserDbColumnSingletons.USER_LOGIN, true);
			GROUP_USER_LIST_URL_BASE = CollabReusable.getUrlToControllerRelative(ReportUserList.class) + "&" + 
											state.getStateAsQueryString() + "&groupFilter=";
		}
		/**
		 * Appends the id and the #data anchor. For id 7 the result is the base followed by 7#data.
		 */
		public static String getGroupListUrl(String groupId) {
			return GROUP_USER_LIST_URL_BASE + groupId + "#data";
		}
	}

	/**
	 * Uses the linked column only for viewers with report access, since the link opens another
	 * report. Others see the plain id.
	 */
	private DataTable groupTable(Iterable<GroupDescription> groups) {
		final DataTable table = new DataTable();
		DataColumn column;
		if (canAccessReports()) {
			column = new LinkedGroupColumn("Group ID");
		} else {
			column = new DataColumn("Group ID");
		}
		table.addColumn(column);
		table.addColumn(new DataColumn("Group Name"));
		table.addColumn(new DataColumn("Group Description"));
		for (GroupDescription group : groups) {
			table.addRow(group.getId(), group.getTitle(), group.getDescription());
		}
		return table;
	}

	/**
	 * Checks the viewer, not the reported user, against the system-wide show-reports access
	 * setting.
	 */
	private boolean canAccessReports() {
		return getEngine().getSystemGlobals().getShowReportsAccess().hasAccess(userCurrent);
	}

	/**
	 * Returns the form built in doInit, so it is null until doInit has run.
	 */
	protected @Override Form getOptionsForm() {
		return form;
	}
}
