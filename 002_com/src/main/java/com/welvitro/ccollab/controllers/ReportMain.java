/*
 * Builds the reports landing page as five titled boxes: customizable review, review detail,
 * customizable defect, user, and list reports read from stored templates. doPageLoad runs the
 * superclass load first, then turns away users without report access. Each built-in report is an
 * anonymous ICustomReport that pairs a target controller with a preset ReportState.
 * addCustomReportTableRow turns that state into a query string, so a link opens the target page
 * with its columns, sort order and filters already set. The report lists are rebuilt on every
 * print call, so entries that depend on system globals or on the current user's login and time
 * zone reflect their values at render time.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.ReportTemplate;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.dynreport.ReportState;
import com.welvitro.ccollab.dynreport.impl.defect.DefectDbColumnSingletons;
import com.welvitro.ccollab.dynreport.impl.defect.DefectDbFilters;
import com.welvitro.ccollab.dynreport.impl.review.ReviewDbColumnSingletons;
import com.welvitro.ccollab.dynreport.impl.review.ReviewDbFilters;
import com.welvitro.ccollab.dynreport.impl.user.UserDbColumnSingletons;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.html.TitleBox;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.ActionBase;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.InputStringFilter;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataTable;
import com.welvitro.util.Workweek;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReportMain extends ReviewPageController
{
	private static final Log log = LogFactory.getLog(ReportMain.class);

	/**
	 * These controller instances are static and shared by every ReportMain; within this class they
	 * are only used to build link URLs through getUrlToSelf.
	 */
	private static final AbstractDynReportController REVIEW_CUSTOM_REPORT_PAGE = new ReportReviewList();
	private static final AbstractDynReportController DEFECT_CUSTOM_REPORT_PAGE = new ReportDefectList();
	private static final AbstractDynReportController USER_CUSTOM_REPORT_PAGE = new ReportUserList();
	/**
	 * Typed as Controller rather than AbstractDynReportController, which is why
	 * ICustomReport.getReportController returns the wider Controller type.
	 */
	private static final Controller USER_DETIAL_REPORT = new UserDetailReport();
	/**
	 * Kept as the concrete ReviewDetailReport type because addReviewDetailRow calls its
	 * getUrlToSelf with a parameter map.
	 */
	private static final ReviewDetailReport REVIEW_DETAIL_REPORT_PAGE = new ReviewDetailReport();

	@Override
	public String getPageTitle()
	{
		return "Reports";
	}

	@Override
	public IconImage getIcon()
	{
		return IconImage.REPORTS;
	}

	@Override
	public boolean isEnabled()
	{
		// The page's enabled state depends only on the product feature set, not on the current
		// user; per-user access is checked later in doPageLoad.
		return Product.getFeatures().supportsReports();
	}

    @Override
    public String getHelpContextToken()
    {
        return "ws-report";
    }

	@Override
	public Controller doPageLoad(boolean fillFormSuccessful)
	{
		// The superclass load runs first, and any redirect it returns wins before the
		// reports-access check is made.
		Controller redirect = super.doPageLoad(fillFormSuccessful);
		if (redirect != null)
			return redirect;

		// A user lacking show-reports access is sent to Home with an error attached; returning
		// null, as for the superclass result, means no redirect, so this page renders.
		if (!getEngine().getSystemGlobals().getShowReportsAccess().hasAccess(getCurrentUser()))
		{
			Home home = new Home();
			home.appendError("The system administrator has disabled your access to the reporting system.");
			return home;
		}
		return null;
	}

	/**
	 * Writes the boxes in a fixed order. The inner braces only group code visually; each
	 * printTitleBoxStart must be matched by its printTitleBoxEnd on the same box.
	 */
	public void print(HtmlWriter out) throws IOException, CollabException
	{
		TitleBox customReportsBox = new TitleBox("Customizable Review Reports");
		customReportsBox.printTitleBoxStart(out);
		{
			// The review report list is built fresh for this call, so it reflects current settings
			// and the viewing user.
			printCustomizableReports(out, getBuiltInReviewReports());
		}
		customReportsBox.printTitleBoxEnd(out);

		TitleBox customReportsBox1 = new TitleBox("Review Detail Reports");
		customReportsBox1.printTitleBoxStart(out);
		{
			printReviewDetailReports(out);
		}
		customReportsBox1.printTitleBoxEnd(out);

		// replaceCustomLabels swaps the {Defect} placeholder for the label configured in system
		// globals, matching the defect report titles and descriptions below.
		TitleBox customReportsBox2 = new TitleBox(DataModelUtils.replaceCustomLabels("Customizable {Defect} Reports", engine.getSystemGlobals()));
		customReportsBox2.printTitleBoxStart(out);
		{
			printCustomizableReports(out, getBuiltInDefectReports());
		}
		customReportsBox2.printTitleBoxEnd(out);

		TitleBox userReportsBox = new TitleBox("User Reports");
		userReportsBox.printTitleBoxStart(out);
		{
			printCustomizableReports(out, getBuiltInUserReports());
		}
		userReportsBox.printTitleBoxEnd(out);

		TitleBox customReportsBox3 = new TitleBox("List Reports");
		customReportsBox3.printTitleBoxStart(out);
		{
			// Templates are grouped by comparing each one's category with the entry just before it
			// in this list. A category therefore gets one table only if its templates are
			// adjacent; if it reappears after another category, it gets a second table.
			List<ReportTemplate> reportTemplates = engine.reportTemplatesGetAll();

			// For this list of reports, we're going to build out each section one at a time.
			DataTable table = null;
			for (int i = 0; i < reportTemplates.size(); i++)
			{
				ReportTemplate template = reportTemplates.get(i);

				// The "Changes, Unreviewed" template is dropped whenever doPermsProcessing returns
				// true for the current user. A skipped entry still serves as the "previous" entry
				// for the next category comparison, because that check reads the list, not the
				// last printed row.
				if ( template.getTitle().equals("Changes, Unreviewed") && engine.getSystemGlobals().getShowReportsAccess().doPermsProcessing(userCurrent) )
				{
					continue;
				}

				// On a new category, print out the table built so far
				if (table == null || !template.getCategory().equals(reportTemplates.get(i - 1).getCategory()))
				{
					// Reached for the first template that is kept, or when its category differs
					// from the list entry before it. At i = 0 the table == null test
					// short-circuits, so get(i - 1) is never read with index -1. The finished
					// table for the previous category is printed here, followed by a spacer
					// paragraph.
					if (table != null)
					{
						table.print(out, getEngine(), CollabReusable.getDefaultTextDecorator());
						out.println("<p>&nbsp;</p>");
					}

					// Build out the header and columns of a new table
					table = new DataTable();
					table.setBanded(false);
					// The first column's header is the category title; the second, untitled column
					// holds each template's description.
					table.addColumn(new DataColumn(template.getCategory().getTitle()));
					table.addColumn(new DataColumnFormatted());
				}

				Object reportTitle = template.getTitle();
				// The title becomes a link to the ReportShow controller carrying the template id,
				// e.g. id 7 appends "&reportid=7". The link is then wrapped again in bold tags.
				reportTitle = new DataTable.WrappedRow(new ActionBase(reportTitle.toString(), CollabReusable.getUrlToControllerRelative("ReportShow") + "&reportid=" + template.getId(), "View report"));
				reportTitle = new DataTable.WrappedRow(reportTitle, "<b>", "</b>");
				table.addRow(reportTitle, template.getDescription());
			}
			// Print out the last table.
			if (table != null)
			{
				// Reached only if at least one template was kept. An empty or fully skipped
				// template list leaves the List Reports box without a table. The last table gets
				// no trailing spacer, unlike the earlier ones.
				table.print(out, getEngine(), CollabReusable.getDefaultTextDecorator());
			}
		}
		customReportsBox3.printTitleBoxEnd(out);
	}

	/**
	 * Each call makes its own two-column table and prints it even when the list has no entries.
	 * The review, defect and user boxes all share this layout.
	 */
	private void printCustomizableReports(HtmlWriter out, List<ICustomReport> reports) throws IOException
	{
		DataTable table = new DataTable();
		table.setBanded(false);
		table.addColumn(new DataColumn("Report"));
		table.addColumn(new DataColumnFormatted());

		for (ICustomReport report : reports)
		{
			addCustomReportTableRow(table, report);
		}

		table.print(out, getEngine(), CollabReusable.getDefaultTextDecorator());
	}

	/**
	 * Calls getReportState once per row, so each link carries a state built at render time. For
	 * example, "My Open {Defects}" links to the defect report page with the creator-login and
	 * open-state filters encoded, followed by "&promptFirst=y".
	 */
	private void addCustomReportTableRow(DataTable table, ICustomReport report) throws IOException
	{
		SystemGlobals systemGlobals = getEngine().getSystemGlobals();
		// Title and description pass through replaceCustomLabels here, so placeholders such as
		// {Defects} or {Product Name} show as configured labels on this page even where getTitle
		// returns the raw text.
		addReportRow(table,
				DataModelUtils.replaceCustomLabels(report.getTitle(), systemGlobals),
				report.getReportController().getUrlToSelf() + "&" +
						report.getReportState().getStateAsQueryString() + "&" +
						"promptFirst" + "=y",
				DataModelUtils.replaceCustomLabels(report.getDesc(), systemGlobals)
		);
	}

	/**
	 * Writes two fixed rows that both point at the shared review detail controller and differ only
	 * in their format parameters.
	 */
	private void printReviewDetailReports(HtmlWriter out) throws IOException
	{
		DataTable table = new DataTable();
		table.setBanded(false);
		table.addColumn(new DataColumn("Report"));
		table.addColumn(new DataColumnFormatted());

		// The three integers fill defectsFormat, materialsFormat and commentsFormat in that order.
		// Brief Summary uses 20, 10, 0 and Detailed Report uses 20, 20, 20, so the rows share
		// defectsFormat and differ in the other two.
		addReviewDetailRow(table,
				"Brief Summary",
				"One-page summarization of the review.",
				20,
				10,
				0);

		addReviewDetailRow(table, "Detailed Report", "Complete log of the review, including every comment.",
				20, 20, 20);

		table.print(out, getEngine(), CollabReusable.getDefaultTextDecorator());
	}
	
	private void addReviewDetailRow(DataTable table,String title, String summary, int defectsFormat, int materialsFormat, int commentsFormat) throws IOException
	{
		// Each format value is sent as its decimal string, e.g. 20 becomes "20", together with a
		// fixed formSubmittedreportConfig flag of "1" on every detail link.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("defectsFormat", String.valueOf(defectsFormat));
		params.put("materialsFormat", String.valueOf(materialsFormat));
		params.put("commentsFormat", String.valueOf(commentsFormat));
		params.put("formSubmittedreportConfig", "1");
		
		addReportRow(table,title,REVIEW_DETAIL_REPORT_PAGE.getUrlToSelf(params),summary);
	}
	/**
	 * Shared by the customizable and detail rows: the title becomes a link to the URL, then is
	 * wrapped in bold, the same two-step wrapping the List Reports rows use.
	 */
	private void addReportRow(DataTable table, String title, String url, String desc) throws IOException
	{
		Object reportTitle = new DataTable.WrappedRow(new com.welvitro.html.ActionBase(title, url, "View report"));
		reportTitle = new DataTable.WrappedRow(reportTitle, "<b>", "</b>");
		table.addRow(reportTitle, desc);
	}

	/**
	 * Always adds four reports and adds two more depending on system globals: Trivial Reviews when
	 * metrics are collected and the overdue report when deadlines are supported. A list holds four
	 * to six entries, in display order.
	 */
	private List<ICustomReport> getBuiltInReviewReports()
	{
		ArrayList<ICustomReport> list = new ArrayList<ICustomReport>();

		list.add(new ICustomReport()
		{
			public AbstractDynReportController getReportController()
			{
				return REVIEW_CUSTOM_REPORT_PAGE;
			}

			public String getTitle()
			{
				return "Reviews Currently In Progress";
			}

			public String getDesc()
			{
				return "Reviews in Planning, Inspection, or Rework phases.";
			}

			public ReportState getReportState()
			{
				ReportState state = new ReportState();
				state.setReportTitle(getTitle());
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_ID, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_TITLE, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_CREATION_DATE, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_AUTHOR_FULL_NAME, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_PHASE, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_IDLE_TIME, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_NUM_DEFECTS, true);
				// Ordering slot 0 is the review id. Reports that sort on two columns fill slots 0
				// and 1, which gives the sort priority.
				state.setColumnOrdering(0, ReviewDbColumnSingletons.REVIEW_ID, false);
				// This phase filter uses the "inprogress" choice value, whereas the completed
				// reports pass the string form of Phase.COMPLETED's database code.
				state.setChoiceFilter(ReviewDbFilters.createPhaseFilter(), "inprogress");
				return state;
			}
		});

		list.add(new ICustomReport()
		{
			public AbstractDynReportController getReportController()
			{
				return REVIEW_CUSTOM_REPORT_PAGE;
			}

			public String getTitle()
			{
				return "My Reviews, Currently In Progress";
			}

			public String getDesc()
			{
				return "Reviews you're participating in which are currently in Planning, Inspection, or Rework phases.";
			}

			public ReportState getReportState()
			{
				ReportState state = new ReportState();
				state.setReportTitle(getTitle());
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_ID, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_TITLE, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_CREATION_DATE, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_AUTHOR_FULL_NAME, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_PHASE, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_IDLE_TIME, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_REVIEWER_DURATION, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_FILES_COUNT, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_NUM_DEFECTS, true);
				state.setColumnOrdering(0, ReviewDbColumnSingletons.REVIEW_ID, false);
				state.setChoiceFilter(ReviewDbFilters.createPhaseFilter(), "inprogress");
				// The participant filter is keyed by the viewing user's login, so this link
				// differs from user to user.
				state.setChoiceFilter(ReviewDbFilters.createParticipantFilter(), getCurrentUser().getLogin());
				return state;
			}
		});

		list.add(new ICustomReport()
		{
			public AbstractDynReportController getReportController()
			{
				return REVIEW_CUSTOM_REPORT_PAGE;
			}

			public String getTitle()
			{
				return "Recently Completed Reviews";
			}

			public String getDesc()
			{
				return "Reviews completed normally (i.e., not cancelled or rejected).";
			}

			public ReportState getReportState()
			{
				ReportState state = new ReportState();
				state.setReportTitle(getTitle());
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_ID, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_TITLE, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_COMPLETION_DATE, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_AUTHOR_FULL_NAME, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_WALL_CLOCK_DURATION, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_NUM_DEFECTS, true);
				state.setColumnOrdering(0, ReviewDbColumnSingletons.REVIEW_ID, false);
				state.setChoiceFilter(ReviewDbFilters.createPhaseFilter(), String.valueOf(Phase.COMPLETED.getDbCode()));
				// The completion-date range runs from midnight fourteen days ago to midnight
				// tomorrow, so all of today falls inside it. The filter is created with the user's
				// time zone, while the bounds come from helpers that use the default zone.
				state.setDateFilter(ReviewDbFilters.createReviewCompletedOnFilter(userCurrent.getTimeZone()), getFilterDateTwoWeeksAgo(), getFilterDateTomorrow(), getEngine());
				return state;
			}
		});

		list.add(new ICustomReport()
		{
			public AbstractDynReportController getReportController()
			{
				return REVIEW_CUSTOM_REPORT_PAGE;
			}

			public String getTitle()
			{
				return "Stalled Reviews";
			}

			public String getDesc()
			{
				return "Reviews where no communication has happened for a while.";
			}

			public ReportState getReportState()
			{
				final int SECONDS_FOR_STALLED_REVIEW = 43200; // 12 hours

				ReportState state = new ReportState();
				state.setReportTitle(getTitle());
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_ID, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_TITLE, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_CREATION_DATE, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_AUTHOR_FULL_NAME, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_REVIEWER_FULL_NAME, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_PHASE, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_IDLE_TIME, true);
				state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_REVIEWER_DURATION, true);
				// Sorted first by idle time, then by creation date as the second ordering slot.
				state.setColumnOrdering(0, ReviewDbColumnSingletons.REVIEW_IDLE_TIME, false);
				state.setColumnOrdering(1, ReviewDbColumnSingletons.REVIEW_CREATION_DATE, false);
				state.setChoiceFilter(ReviewDbFilters.createPhaseFilter(), "inreview");
				// The idle-time filter gets SECONDS_FOR_STALLED_REVIEW as its lower bound and null
				// as its upper bound, combined with the "inreview" phase choice.
				state.setIntegerFilter(ReviewDbFilters.createIdleTimeFilter(), SECONDS_FOR_STALLED_REVIEW, null);
				return state;
			}
		});

		// Trivial Reviews is offered only when system globals say metrics are collected; otherwise
		// the list has one fewer entry.
		if (getEngine().getSystemGlobals().getCollectMetrics())
		{
			list.add(new ICustomReport()
			{
				public AbstractDynReportController getReportController()
				{
					return REVIEW_CUSTOM_REPORT_PAGE;
				}

				public String getTitle()
				{
					return "Trivial Reviews";
				}

				public String getDesc()
				{
					return "Reviews completed normally but too quickly to have been done properly.";
				}

				public ReportState getReportState()
				{
					ReportState state = new ReportState();
					state.setReportTitle(getTitle());
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_ID, true);
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_TITLE, true);
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_CREATION_DATE, true);
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_AUTHOR_FULL_NAME, true);
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_REVIEWER_DURATION, true);
					state.setColumnOrdering(0, ReviewDbColumnSingletons.REVIEW_ID, false);
					state.setChoiceFilter(ReviewDbFilters.createPhaseFilter(), Integer.toString(Phase.COMPLETED.getDbCode()));
					// A minimum and maximum of 0 match only reviews with exactly zero defects.
					// Together with the 0 to 30 reviewer-duration range and the completed phase,
					// this defines a trivial review.
					state.setIntegerFilter(ReviewDbFilters.createNumDefectsFilter(), 0, 0);
					state.setIntegerFilter(ReviewDbFilters.createReviewReviewerDurationFilter(), 0, 30);
					return state;
				}
			});
		}

		if (getEngine().getSystemGlobals().getDeadlinesSupported())
		{ //Add the Overdue reviews report only if deadlines are supported
			list.add(new ICustomReport()
			{
				public AbstractDynReportController getReportController()
				{
					return REVIEW_CUSTOM_REPORT_PAGE;
				}

				public String getTitle()
				{
					return "Overdue, In-Progress Reviews";
				}

				public String getDesc()
				{
					return "Reviews still in progress but past the self-specified deadline date.";
				}

				public ReportState getReportState()
				{
					ReportState state = new ReportState();
					state.setReportTitle(getTitle());
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_ID, true);
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_TITLE, true);
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_CREATION_DATE, true);
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_DEADLINE, true);
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_AUTHOR_FULL_NAME, true);
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_PHASE, true);
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_IDLE_TIME, true);
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_REVIEWER_DURATION, true);
					state.setColumnVisibility(ReviewDbColumnSingletons.REVIEW_NUM_DEFECTS, true);
					state.setColumnOrdering(0, ReviewDbColumnSingletons.REVIEW_DEADLINE, false);
					state.setColumnOrdering(1, ReviewDbColumnSingletons.REVIEW_CREATION_DATE, false);
					state.setChoiceFilter(ReviewDbFilters.createPhaseFilter(), "inprogress");
					// The deadline range runs from the day after Engine.MIN_DATABASE_DATE up to
					// midnight today, in combination with the "inprogress" phase choice.
					state.setDateFilter(ReviewDbFilters.createReviewDeadlineFilter(userCurrent.getTimeZone()), getFilterDateGlobalMin(), getFilterDateToday(), getEngine());
					return state;
				}
			});
		}
		return list;
	}

	/**
	 * Builds three defect reports with identical columns and ordering; they differ only in the
	 * filters added on top.
	 */
	private List<ICustomReport> getBuiltInDefectReports()
	{
		ArrayList<ICustomReport> list = new ArrayList<ICustomReport>();

		list.add(new ICustomReport()
		{
			public AbstractDynReportController getReportController()
			{
				return DEFECT_CUSTOM_REPORT_PAGE;
			}

			public String getTitle()
			{
				return "All {Defects}";
			}

			public String getDesc()
			{
				return "List of all {defects} from all reviews";
			}

			public ReportState getReportState()
			{
				ReportState state = new ReportState();
				// Unlike the review reports, the stored report title is also passed through
				// replaceCustomLabels, so the report page shows the configured defect label.
				state.setReportTitle(DataModelUtils.replaceCustomLabels(getTitle(), getEngine().getSystemGlobals()));
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_ID, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_REVIEW_ID, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_STATE, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_CREATION_DATE, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_CREATOR_FULL_NAME, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_FILE, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_TEXT, true);
				state.setColumnOrdering(0, DefectDbColumnSingletons.DEFECT_ID, false);
				return state;
			}
		});

		list.add(new ICustomReport()
		{
			public AbstractDynReportController getReportController()
			{
				return DEFECT_CUSTOM_REPORT_PAGE;
			}

			public String getTitle()
			{
				return "My Recent {Defects}";
			}

			public String getDesc()
			{
				return "List of {defects} you created recently";
			}

			public ReportState getReportState()
			{
				ReportState state = new ReportState();
				state.setReportTitle(DataModelUtils.replaceCustomLabels(getTitle(), getEngine().getSystemGlobals()));
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_ID, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_REVIEW_ID, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_STATE, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_CREATION_DATE, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_CREATOR_FULL_NAME, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_FILE, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_TEXT, true);
				state.setColumnOrdering(0, DefectDbColumnSingletons.DEFECT_ID, false);
				// An EQUALS string match on the creator's login limits rows to defects the viewing
				// user created.
				state.setStringFilter(DefectDbFilters.createDefectCreatorLoginFilter(), InputStringFilter.FilterType.EQUALS, getCurrentUser().getLogin());
				return state;
			}
		});

		list.add(new ICustomReport()
		{
			public AbstractDynReportController getReportController()
			{
				return DEFECT_CUSTOM_REPORT_PAGE;
			}

			public String getTitle()
			{
				return "My Open {Defects}";
			}

			public String getDesc()
			{
				return "List of {defects} you created and that are still open";
			}

			public ReportState getReportState()
			{
				ReportState state = new ReportState();
				state.setReportTitle(DataModelUtils.replaceCustomLabels(getTitle(), getEngine().getSystemGlobals()));
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_ID, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_REVIEW_ID, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_STATE, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_CREATION_DATE, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_CREATOR_FULL_NAME, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_FILE, true);
				state.setColumnVisibility(DefectDbColumnSingletons.DEFECT_TEXT, true);
				state.setColumnOrdering(0, DefectDbColumnSingletons.DEFECT_ID, false);
				state.setStringFilter(DefectDbFilters.createDefectCreatorLoginFilter(), InputStringFilter.FilterType.EQUALS, getCurrentUser().getLogin());
				// Adds an open-state choice filter, using DefectState.OPEN's code as a string, on
				// top of the same creator-login filter as the previous report.
				state.setChoiceFilter(DefectDbFilters.createDefectStateFilter(), DefectState.OPEN.getCode().toString());
				return state;
			}
		});

		return list;
	}

	/**
	 * Builds seven user reports. The current user's time zone is read once into a final local so
	 * the anonymous classes can capture it for the weekly activity ranges.
	 */
	private List<ICustomReport> getBuiltInUserReports()
	{
		ArrayList<ICustomReport> reports = new ArrayList<ICustomReport>();
		final TimeZone timeZone = userCurrent.getTimeZone();

		reports.add(new ICustomReport()
		{
			public String getTitle()
			{
				return "Enabled Users";
			}

			public String getDesc()
			{
				return "List of users who are allowed to log into {Product Name}";
			}

			public AbstractDynReportController getReportController()
			{
				return USER_CUSTOM_REPORT_PAGE;
			}

			public ReportState getReportState()
			{
				ReportState state = new ReportState();
				state.setReportTitle(DataModelUtils.replaceCustomLabels(getTitle(), getEngine().getSystemGlobals()));
				state.setColumnVisibility(UserDbColumnSingletons.USER_ID, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_LOGIN, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_NAME, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_EMAIL, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_PHONE, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_LASTLOGIN, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_ADMIN, true);
				// The enabled filter takes "Y" here and "N" in Disabled Users; Administrators
				// combines "Y" for both the admin and enabled filters.
				state.setChoiceFilter(UserDbColumnSingletons.createUserEnabledFilter(), "Y");
				// Sorted by user name and then by login, the same two-slot ordering the other
				// list-style user reports use.
				state.setColumnOrdering(0, UserDbColumnSingletons.USER_NAME, true);
				state.setColumnOrdering(1, UserDbColumnSingletons.USER_LOGIN, true);
				return state;
			}
		});

		reports.add(new ICustomReport()
		{
			public String getTitle()
			{
				return "Disabled Users";
			}

			public String getDesc()
			{
				return "List of users who are no longer allowed to log into {Product Name}";
			}

			public AbstractDynReportController getReportController()
			{
				return USER_CUSTOM_REPORT_PAGE;
			}

			public ReportState getReportState()
			{
				ReportState state = new ReportState();
				state.setReportTitle(DataModelUtils.replaceCustomLabels(getTitle(), getEngine().getSystemGlobals()));
				state.setColumnVisibility(UserDbColumnSingletons.USER_ID, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_LOGIN, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_NAME, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_EMAIL, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_PHONE, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_LASTLOGIN, true);
				state.setChoiceFilter(UserDbColumnSingletons.createUserEnabledFilter(), "N");
				state.setColumnOrdering(0, UserDbColumnSingletons.USER_NAME, true);
				state.setColumnOrdering(1, UserDbColumnSingletons.USER_LOGIN, true);
				return state;
			}
		});

		reports.add(new ICustomReport()
		{
			public String getTitle()
			{
				return "Administrators";
			}

			public String getDesc()
			{
				return "List of active administrator accounts";
			}

			public AbstractDynReportController getReportController()
			{
				return USER_CUSTOM_REPORT_PAGE;
			}

			public ReportState getReportState()
			{
				ReportState state = new ReportState();
				state.setReportTitle(DataModelUtils.replaceCustomLabels(getTitle(), getEngine().getSystemGlobals()));
				state.setColumnVisibility(UserDbColumnSingletons.USER_ID, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_LOGIN, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_NAME, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_EMAIL, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_PHONE, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_LASTLOGIN, true);
				state.setChoiceFilter(UserDbColumnSingletons.createUserIsAdminFilter(), "Y");
				state.setChoiceFilter(UserDbColumnSingletons.createUserEnabledFilter(), "Y");
				state.setColumnOrdering(0, UserDbColumnSingletons.USER_NAME, true);
				state.setColumnOrdering(1, UserDbColumnSingletons.USER_LOGIN, true);
				return state;
			}
		});

		reports.add(new ICustomReport()
		{
			public String getTitle()
			{
				return "All Users";
			}

			public String getDesc()
			{
				return "List of users that have been created in the system";
			}

			public AbstractDynReportController getReportController()
			{
				return USER_CUSTOM_REPORT_PAGE;
			}

			public ReportState getReportState()
			{
				ReportState state = new ReportState();
				state.setReportTitle(DataModelUtils.replaceCustomLabels(getTitle(), getEngine().getSystemGlobals()));
				state.setColumnVisibility(UserDbColumnSingletons.USER_ID, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_LOGIN, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_NAME, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_EMAIL, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_PHONE, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_LASTLOGIN, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_ADMIN, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_ENABLED, true);
				state.setColumnOrdering(0, UserDbColumnSingletons.USER_NAME, true);
				state.setColumnOrdering(1, UserDbColumnSingletons.USER_LOGIN, true);
				return state;
			}
		});

		reports.add(new ICustomReport()
		{
			public String getTitle()
			{
				return "Activity This Week";
			}

			public String getDesc()
			{
				return "List of users who were active in reviews this week";
			}

			public AbstractDynReportController getReportController()
			{
				return USER_CUSTOM_REPORT_PAGE;
			}

			public ReportState getReportState()
			{
				ReportState state = new ReportState();
				state.setReportTitle(DataModelUtils.replaceCustomLabels(getTitle(), getEngine().getSystemGlobals()));
				state.setColumnVisibility(UserDbColumnSingletons.USER_ID, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_LOGIN, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_NAME, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_EMAIL, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_PHONE, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_ACTIVITY, true);
				// thisMonday comes from Workweek.getMondayBefore applied to now in the user's
				// zone. It is cloned before add because Calendar.add changes the calendar in
				// place, and thisMonday must stay the lower bound.
				Calendar thisMonday = Workweek.getMondayBefore(Calendar.getInstance(timeZone));
				Calendar nextMonday = (Calendar)thisMonday.clone();
				nextMonday.add(Calendar.WEEK_OF_YEAR, 1);
				// The activity range runs from thisMonday to one week after it, and the report is
				// sorted on the activity column.
				state.setDateFilter(UserDbColumnSingletons.createUserActivityFilter(timeZone),
						thisMonday.getTime(), nextMonday.getTime(), engine);
				state.setColumnOrdering(0, UserDbColumnSingletons.USER_ACTIVITY, true);
				return state;
			}
		});

		reports.add(new ICustomReport()
		{
			public String getTitle()
			{
				return "Activity Last Week";
			}

			public String getDesc()
			{
				return "List of users who were active in reviews last week";
			}

			public AbstractDynReportController getReportController()
			{
				return USER_CUSTOM_REPORT_PAGE;
			}

			public ReportState getReportState()
			{
				ReportState state = new ReportState();
				state.setReportTitle(DataModelUtils.replaceCustomLabels(getTitle(), getEngine().getSystemGlobals()));
				state.setColumnVisibility(UserDbColumnSingletons.USER_ID, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_LOGIN, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_NAME, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_EMAIL, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_PHONE, true);
				state.setColumnVisibility(UserDbColumnSingletons.USER_ACTIVITY, true);
				Calendar thisMonday = Workweek.getMondayBefore(Calendar.getInstance(timeZone));
				Calendar lastMonday = (Calendar)thisMonday.clone();
				// Stepping the clone back one week gives the range lastMonday to thisMonday, the
				// week just before the one used by Activity This Week.
				lastMonday.add(Calendar.WEEK_OF_YEAR, -1);
				state.setDateFilter(UserDbColumnSingletons.createUserActivityFilter(timeZone),
						lastMonday.getTime(), thisMonday.getTime(), engine);
				state.setColumnOrdering(0, UserDbColumnSingletons.USER_ACTIVITY, true);
				return state;
			}
		});

		reports.add(new ICustomReport()
		{
			public String getTitle()
			{
				return "User Detail Report";
			}

			public String getDesc()
			{
				return "Detailed report of user information";
			}

			// Returns the user detail controller, so this is the only user entry that does not
			// point at USER_CUSTOM_REPORT_PAGE.
			public Controller getReportController()
			{
				return USER_DETIAL_REPORT;
			}

			public ReportState getReportState()
			{
				// An empty state still goes through addCustomReportTableRow, so the link carries
				// whatever query string a new ReportState produces, plus promptFirst.
				return new ReportState();
			}
		});

		return reports;
	}

	/**
	 * Each built-in report supplies a controller for the link target, a title and description that
	 * may hold {label} placeholders, and a preset state. getReportController returns Controller so
	 * the user detail report fits beside the dynamic report pages.
	 */
	private interface ICustomReport
	{
		abstract Controller getReportController();
		abstract String getTitle();
		abstract String getDesc();
		abstract ReportState getReportState();
	}

	private static Calendar getFilterDateToday()
	{
		// DateUtils.truncate returns a new calendar set to midnight today in the default time
		// zone. Each call yields a fresh instance, so the helpers below can shift it freely.
		return DateUtils.truncate(Calendar.getInstance(), Calendar.DATE);
	}

	private static Calendar getFilterDateTomorrow()
	{
		Calendar cal = getFilterDateToday();
		// Midnight tomorrow, used as the upper bound so that anything completed today is still
		// included.
		cal.add(Calendar.DATE, 1);
		return cal;
	}

	private static Calendar getFilterDateTwoWeeksAgo()
	{
		Calendar cal = getFilterDateToday();
		// Moves back 14 days from today's midnight; with a date of the 20th, for example, the
		// result is midnight on the 6th.
		cal.add(Calendar.DATE, -14);
		return cal;
	}

	private static Calendar getFilterDateGlobalMin()
	{
		// Starts from Engine.MIN_DATABASE_DATE and moves one day later, giving an open-ended lower
		// bound for the overdue deadline range.
		Calendar cal = Calendar.getInstance();
		cal.setTime(Engine.MIN_DATABASE_DATE);
		cal.add(Calendar.DATE, 1);
		return cal;
	}
}
