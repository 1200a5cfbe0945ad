/*
 * Renders an HTML detail report for one review. doInit builds an options form with a review ID and
 * a set of section format selectors. print checks access and the requested ID, loads the review
 * and its summary into fields, and then prints each section in a fixed order. Every section helper
 * reads the shared review and summary fields, so they are valid only after print has set them.
 * Most sections build a DataTable whose columns and row values are appended in lockstep, with
 * optional columns gated by metrics collection and product feature flags.
 */
package com.welvitro.ccollab.controllers;

import com.google.common.base.Joiner;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.IFileMetrics;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewChecklistEvent;
import com.welvitro.ccollab.datamodel.ReviewChecklistItem;
import com.welvitro.ccollab.datamodel.ReviewSummary;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.UserVersionAction;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.WebUi;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSet;
import com.welvitro.ccollab.html.TitleBox;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputInteger;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnAge;
import com.welvitro.html.table.DataColumnDateTime;
import com.welvitro.html.table.DataColumnDefectId;
import com.welvitro.html.table.DataColumnDivider;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.html.table.DataColumnPath;
import com.welvitro.html.table.DataColumnUser;
import com.welvitro.html.table.DataTable;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.html.table.MetaDataTableGenerator;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.SmartBearUtils;

import java.io.IOException;
import java.net.URI;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.WordUtils;

/**
 * Detailed Review Summary report.
 * 
 */
public class ReviewDetailReport extends DetailReportBase
{
	/** Name of the report options form. */
	public static final String REPORT_OPTIONS_FORM_NAME = "reportConfig";

	/**
	 * Decides significance for comment types that isCommentSignificantToDisplay does not list
	 * itself: sent comments count as significant and redacted ones do not.
	 */
	private static final PublishState.IPublishStateVisitor<Boolean> DISPLAY_IN_PUBLISH_STATE = new PublishState.IPublishStateVisitor<Boolean>()
	{
		public Boolean visitSent()
		{
			return true;
		}

		public Boolean visitRedacted()
		{
			return false;
		}
	};
	
	/**
	 * Built in doInit and also returned by getOptionsForm, so self URLs such as the archive link
	 * carry its current values.
	 */
	private Form form;
	
	/**
	 * Requested review ID, bounded in doInit to the range from 1 to the largest existing ID.
	 */
	private InputInteger inputReviewId;
	
	/**
	 * Integer-valued selectors whose submitted values are read back by the private getters near
	 * the end of the class, each falling back to its section default.
	 */
	private InputSelect inputDefectsFormat;
	private InputSelect inputMaterialsFormat;
	/**
	 * Created even when checklists are unsupported but added to the form only when they are;
	 * printChecklist returns before reading it in the unsupported case.
	 */
	private InputSelect checklistHistoryOption;	
	private InputSelect inputCommentsFormat;
	private InputSelect inputFileActivityOption;
	
	/**
	 * Set by print once the ID is validated and access is checked; the section helpers dereference
	 * these without null checks, so they must run only after that point.
	 */
	private Review review;
	private ReviewSummary summary;
	
	@Override
	public boolean isEnabled()
	{
		return true;
	}
	
	@Override
	public String getPageTitle()
	{
		return "Review Detail Report";
	}
	
	/**
	 * Inputs are added in the order they appear on the options form, starting with the review ID.
	 */
	@Override
	public void doInit()
	{		
		super.doInit();
		
		/* Configuration Form */
		
		this.form = new Form();
		form.setName(REPORT_OPTIONS_FORM_NAME);
		form.setSubmitTitle("Run");
		addForm(form);
		
		this.inputReviewId = new InputInteger();
		inputReviewId.setName("reviewId");
		inputReviewId.setTitle("Review ID");
		inputReviewId.setMinValue(1);
		// The upper bound is read from the engine when the form is built, so together with the
		// minimum of 1 it limits accepted IDs to the existing range.
		inputReviewId.setMaxValue(getEngine().reviewGetBiggestId());
		form.addInput(inputReviewId);
		
		String defectsLabelPlural = getEngine().getSystemGlobals().getDefectsLabelPlural();
		
		this.inputDefectsFormat = new InputSelect();
		inputDefectsFormat.setName(DEFECTS_FORMAT_TOKEN);
		inputDefectsFormat.setTitle(WordUtils.capitalize(defectsLabelPlural) + " Section Format");
		// Only two choices are offered, so the submitted value is either 0 or 20, and print shows
		// the defect log only for values of 20 or more.
		inputDefectsFormat.addItem(new DropDownItem(String.valueOf(DEFECTS_FORMAT_NONE), "Hide " + defectsLabelPlural + " section"));
		inputDefectsFormat.addItem(new DropDownItem(String.valueOf(DEFECTS_FORMAT_LONG), "Simple table"));
		inputDefectsFormat.setDefaultValue(String.valueOf(DEFECTS_FORMAT_DEFAULT));
		form.addInput(inputDefectsFormat);
		
		this.inputMaterialsFormat = new InputSelect();
		inputMaterialsFormat.setName(MATERIALS_FORMAT_TOKEN);
		inputMaterialsFormat.setTitle("Materials Section Format");
		inputMaterialsFormat.addItems(MATERIALS_FORMAT_DROPDOWNITEMS);
		inputMaterialsFormat.setDefaultValue(String.valueOf(MATERIALS_FORMAT_DEFAULT));
		form.addInput(inputMaterialsFormat);
		
		this.checklistHistoryOption = new InputSelect();
		if (Product.getFeatures().supportsChecklists())
		{
			checklistHistoryOption.setName(CHECKLIST_HISTORY_TOKEN);
			checklistHistoryOption.setTitle("Checklist History");
			checklistHistoryOption.addItems(CHECKLIST_HISTORY_DROPDOWNITEMS);
			// Default is NO, so checklist history stays hidden unless requested.
			checklistHistoryOption.setDefaultValue(CHECKLIST_HISTORY_DEFAULT);
			form.addInput(checklistHistoryOption);
		}
		
		this.inputCommentsFormat = new InputSelect();
		inputCommentsFormat.setName(COMMENTS_FORMAT_TOKEN);
		inputCommentsFormat.setTitle("Comments Section Format");
		inputCommentsFormat.addItems(COMMENTS_FORMAT_DROPDOWNITEMS);
		inputCommentsFormat.setDefaultValue(String.valueOf(COMMENTS_FORMAT_DEFAULT));
		form.addInput(inputCommentsFormat);
		
		this.inputFileActivityOption = new InputSelect();
		inputFileActivityOption.setName(FILE_ACTIVITY_TOKEN);
		inputFileActivityOption.setTitle("File Activity Section");
		inputFileActivityOption.addItems(FILE_ACTIVITY_DROPDOWNITEMS);
		inputFileActivityOption.setDefaultValue(String.valueOf(FILE_ACTIVITY_DEFAULT));
		form.addInput(inputFileActivityOption);
	}
	
	/**
	 * Checks run in order: options box (unless printable), report access, a supplied ID, a
	 * non-negative ID, an existing review, then content permission. Each failure prints an error
	 * and returns before any section is drawn, and because the options box comes first the user
	 * can correct the ID on the same page.
	 */
	@Override
	public void print(HtmlWriter out) throws IOException
	{
		// The printable view omits the options form and its Printable menu link.
		if (!isPrintable())
		{
			// Report options
			TitleBox titleBox = new TitleBox("Report Options");
			titleBox.addMenuItem(new TitleBox.MenuItem("Printable", PRINTABLE_FORMAT_ICON, "Open in a printable format.", getPrintableFormatUrl()));
			titleBox.printTitleBoxStart(out);
			form.printAsLongForm(this, out);
			titleBox.printTitleBoxEnd(out);
		}
		
		// Checked before any ID handling, so a user without report access sees only the options
		// box and this error.
		if (!this.getEngine().getSystemGlobals().getShowReportsAccess().hasAccess(userCurrent))
		{
			printError(out, "You do not have access to reports");
			return;
		}
		
		if (inputReviewId.getValue() == null)
		{
			printError(out, "Supply a Review ID above.");
			return;
		}

		// The -1 fallback turns an ID that cannot be read as an integer into the negative case
		// rejected below.
		int reviewId = inputReviewId.getIntValue(-1);
		if (reviewId < 0)
		{
			printError(out, "Review ID must be an integer.");
			return;
		}
		this.review = getEngine().loadEngineObjectById(Review.class, reviewId);
		if (review == null)
		{
			printError(out, "Non-existant review ID: " + reviewId);
			return;
		}
		
		// Ensure the user has access to review contents.
		User user = getCurrentUser();
		// Content permission is enforced only when the reports-access setting asks for permission
		// processing for this user; otherwise passing the earlier access check is enough.
		if (this.getEngine().getSystemGlobals().getShowReportsAccess().doPermsProcessing(user) && !review.canAccessContent(user))
		{
			printError(out, "Error: Access to review content is restricted.");
			return;
		}
		
		// Supplies the counts, durations, rates and assignment arrays used by the sections below.
		summary = getEngine().reviewGetSummary(review);
		
		printOverview(out);
		printChecklist(out);
		printParticipants(out);
		// Format levels compare with >=, so materials value 20 passes both the 10 and the 20 test
		// and prints the summary followed by the detail table, while 10 prints only the summary;
		// comments values 20 and 30 both enable the comments section.
		if (getDefectsFormat() >= DEFECTS_FORMAT_LONG)
			printDefectsLong(out);
		
		if (getMaterialsFormat() >= MATERIALS_FORMAT_SUMMARY)
			printMaterialsSummary(out);
		
		if (getMaterialsFormat() >= MATERIALS_FORMAT_LONG)
			printMaterialsLong(out);
		if (getCommentsFormat() >= COMMENTS_FORMAT_LONG)
			printCommentsLong(out);

		if (getFileActivity())
		{
			printFileActivity(out);
		}
	}

	/**
	 * Builds a URL to this page carrying archive=true plus the current values of the options form,
	 * so the archived report is produced with the same review ID and section choices.
	 */
	protected String getArchiveFormatUrl()
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("archive", "true");
		
		getOptionsForm().getFormData(params, true, true);				
		return getUrlToSelf(params);
	}

	/**
	 * Prints one table per version that has recorded open actions, listing who opened it and when,
	 * under a title linking to that version in the review.
	 */
	private void printFileActivity(HtmlWriter out) throws IOException
	{
		// With no versions at all, even the section heading is omitted.
		if (review.getAllVersions().isEmpty())
		{
			return;
		}
		
		out.print("<h2>");
		out.print("Overall File Activity");
		out.println("</h2>");
		
		List<Version> versions = review.getAllVersions();
		// presort in path order so we can identify versions of the same physical file
		// in case they are not nicely grouped in the review datamodel
		Collections.sort(versions, Version.BY_FILEPATH_COMPARATOR);
		// Path and count of the current run of same-path uploads; only unversioned versions update
		// them.
		String filePath = null;
		int vCount = 0;
		for (Version version : versions)
		{
			if ("unversioned".equals(version.getScmVersion()))
			{
				// Numbering relies on the path sort above, so all versions of one path arrive
				// together. Three uploaded versions of the same path are numbered v.1, v.2 and
				// v.3, whether or not they are opened. A new path restarts the count at 1.
				if (filePath != null && filePath.equals(version.getFilePath()))
				{
					vCount++;
				}
				else
				{
					filePath = version.getFilePath();
					vCount = 1;
				}
			}
			
			if (version.findAllUserVersionActions().isEmpty())
				continue;
			
			DataTable table = new DataTable();
			table.setCssClass("FillContainer");
			
			table.addColumn(new DataColumnUser("Participant"));
			table.addColumn(new DataColumnDateTime("File opened on", getCurrentUser()));
			
			for (UserVersionAction userVersionAction : version.findAllUserVersionActions())
			{
				table.addRow(userVersionAction.getUser(), userVersionAction.getActionDate());
			}
			
			StringBuilder builder = new StringBuilder();
			builder.append(version.getFilePath());
			builder.append(" (");
			// Uploads are labeled with their position among same-path uploads, such as v.2
			// uploaded; other versions show the SCM provider and changelist identifier, so this
			// branch needs getChangelist to return a changelist.
			if ("unversioned".equals(version.getScmVersion()))
			{
				builder.append("v.");
				builder.append(vCount);				
				builder.append(" uploaded");
			}
			else 
			{
				final Changelist changelist = version.getChangelist();
				builder.append(changelist.getScm().getProvider());
				builder.append(" ");
				builder.append(changelist.getScmIdentifier());				
			}
			builder.append(")");
			
			URI uri = WebUi.getReviewFile(review.getId(), version.getId(), null, false);
			// The label is HTML-escaped before being wrapped in a link to this version's file
			// view.
			String title = "<a href=\"" + uri + "\">" + StringEscapeUtils.escapeHtml(builder.toString()) + "</a>";
			
			table.setTitle(title);
			table.setPrintable(isPrintable());
			
			table.print(out, getEngine(), CollabReusable.getDefaultTextDecorator());
		}
	}
	
	/**
	 * Builds a single-row overview, adding each column and its value in the same order so index i
	 * of the row matches column i; metric columns are inserted only when metrics collection is on,
	 * and user-defined review fields come last.
	 */
	private void printOverview(HtmlWriter out) throws IOException
	{
		/* Overview */
		
		DataTable table = new DataTable();
		table.setCssClass("FillContainer");
		
		// Construct table data:
		ArrayList<Object> data = new ArrayList<Object>(50);
		final boolean showMetrics = getEngine().getSystemGlobals().getCollectMetrics();
		
		table.addColumn(new DataColumnNumeric("ID"));
		data.add(review.getId());
		table.addColumn(new DataColumn("Status"));
		data.add(DataModelUtils.getCustomName(review.getPhase(), getEngine()));
		table.addColumn(new DataColumnFormatted("Title"));
		data.add(review.getTitle());
		table.addColumn(new DataColumnUser("Creator"));
		data.add(review.getCreator());
		table.addColumn(new DataColumnDateTime("Created On", getCurrentUser()));
		data.add(review.getCreationDate());
		table.addColumn(new DataColumnDateTime("Finished On", getCurrentUser()));
		// Finished On shows the summary's last activity date.
		data.add(summary.getLastActivityDate());
		if (showMetrics)
		{
			table.addColumn(new DataColumnAge("Total Person Time"));
			data.add(summary.getTotalActivityMs());
		}
		table.addColumn(new DataColumnAge("Wall-Clock Time"));
		data.add(summary.getWallClockDurationMs());
		if (showMetrics)
		{
			table.addColumn(new DataColumnAge("Total Reviewer Time"));
			data.add(summary.getReviewerActivityMs());
		}
		if (showMetrics)
		{
			table.addColumn(new DataColumnNumeric("LOC All Versions (Uploaded/Changed)"));
			// LOC cells are text of total and changed lines, so 500 uploaded and 120 changed gives
			// 500/120; true selects all versions and false the final versions.
			data.add(summary.getLocTotal(true) + "/" + summary.getLocChanged(true));
			table.addColumn(new DataColumnNumeric("LOC Final Versions (Uploaded/Changed)"));
			data.add(summary.getLocTotal(false) + "/" + summary.getLocChanged(false));
			
			table.addColumn(new DataColumnNumeric("Document Pages (All)"));
			data.add(summary.getPages(true));
			table.addColumn(new DataColumnNumeric("Document Pages (Final)"));
			data.add(summary.getPages(false));
		}
		table.addColumn(new DataColumnNumeric("Number of " + WordUtils.capitalize(getEngine().getSystemGlobals().getDefectsLabelPlural())));
		data.add(summary.getNumDefects());
		table.addColumn(new DataColumnNumeric("Number of Comments"));
		data.add(summary.getNumComments());

		// The generator adds one column per user-defined field and then the matching values to
		// data, keeping columns and values in step.
		MetaDataTableGenerator tableGen = new MetaDataTableGenerator(table);
		tableGen.addMetaDataColumns(review.getUserDefinedFields());
		tableGen.addMetaDataValues(review.getUserDefinedFields(), data, "", "");
		
		table.setTitle("Overview");
		table.setPrintable(isPrintable());
		// The row is added only after every column, including the metadata columns, is in place.
		table.addRow(data.toArray());
		
		table.printSideways(out, getEngine(), CollabReusable.getDefaultTextDecorator(), 2);
	}	
	
	/**
	 * Prints the checked checklist items and, when requested, every check and uncheck event;
	 * nothing is printed when checklists are unsupported or the review has no items.
	 */
	private void printChecklist(HtmlWriter out) throws IOException
	{
		if (!Product.getFeatures().supportsChecklists())
		{
			return;
		}
		List<ReviewChecklistItem> items = review.getChecklistItems();
		// A null or empty item list skips both tables, so history is not shown for a review with
		// no items even when requested.
		if (items != null && items.size() > 0)
		{
			DataTable table = new DataTable();
			table.setCssClass("FillContainer");
			
			table.addColumn(new DataColumn("Title"));
			table.addColumn(new DataColumn("Status"));
			table.addColumn(new DataColumnUser("User"));
			table.addColumn(new DataColumnDateTime("Date", getCurrentUser()));

			for (ReviewChecklistItem item : items)
			{
				// Only checked items become rows, so each row's Status reads Checked.
				if (item.isChecked())
				{
					table.addRow(
							item.getTitle(), 
							item.isChecked() ? "Checked" : "Unchecked",
							item.getActor(), 
							item.getDateModified());
				}
			}
			table.setTitle("Checklist");
			table.setPrintable(isPrintable());
			table.print(out, getEngine(), CollabReusable.getDefaultTextDecorator());
			
			if (getChecklistHistory())
			{
				DataTable table1 = new DataTable();
				table1.setCssClass("FillContainer");
				
				table1.addColumn(new DataColumn("Title"));
				table1.addColumn(new DataColumn("Status"));
				table1.addColumn(new DataColumnUser("User"));
				table1.addColumn(new DataColumnDateTime("Date", getCurrentUser()));
			
				// Events come from the engine rather than from the items, so this table holds each
				// check and uncheck in the order the engine returns them.
				for (ReviewChecklistEvent event : engine.getReviewChecklistEvents(review))
				{
					table1.addRow(
							event.getChecklistItemTitle(), 
							event.getWasChecked() ? "Checked" : "Unchecked",
							event.getActor(), 
							event.getDateModified());
				}
				table1.setTitle("Checklist History");
				table1.setPrintable(isPrintable());
				table1.print(out, getEngine(), CollabReusable.getDefaultTextDecorator());				
			}	
		}		
	}
	
	/**
	 * Prints one row per assignment; the column set is fixed first, and each row must add its
	 * values under exactly the same conditions and order as the columns.
	 */
	private void printParticipants(HtmlWriter out) throws IOException
	{
		DataTable table = new DataTable();
		table.setCssClass("FillContainer");
		
		final boolean showMetrics = getEngine().getSystemGlobals().getCollectMetrics();
		// Signature status appears only for completed reviews when electronic signatures are
		// enabled.
		final boolean showSignatureStatus = 
				review.getPhase() == Phase.COMPLETED
				&& getEngine().getSystemGlobals().getEnableESigs();
		
		List<MetaDataDescription> pcFields = review.getTemplate().getParticipantFieldDescriptions(true);
		table.addColumn(new DataColumn("Name"));
		table.addColumn(new DataColumn("Role"));
		table.addColumn(new DataColumn("State"));
		if (showMetrics)
		{
			table.addColumn(new DataColumnAge("Person-Hours"));
		}
		if (showSignatureStatus)
		{
			table.addColumn(new DataColumn("Signature Status"));
		}
		for (MetaDataDescription pcField : pcFields)
		{
			table.addColumn(new DataColumn(pcField.getTitle()));
		}
		// Used only as the initial capacity of each row list.
		final int numColumns = table.getColumns().size();
		
		Assignment[] assigns = summary.getAssignments();
		// Indexed in parallel with assigns: element i holds the person time for assignment i, so
		// the summary must return the two arrays in matching order and with at least as many time
		// entries as assignments.
		long[] manMsByAssignment = summary.getManMsByAssignment();
		MetaDataObject pcFieldValues = review.getParticipantFields();
		for (int i = 0; i < assigns.length; i++)
		{
			Assignment assign = assigns[i];
			long manMs = manMsByAssignment[i];
			ArrayList<Object> row = new ArrayList<Object>(numColumns);
			
			row.add(assign.getUser().getDisplayName());
			row.add(assign.getRole().getDisplayName());			
			row.add(assign.getState().getShortDescription());
			if (showMetrics)
			{
				row.add(manMs);
			}
			if (showSignatureStatus)
			{
				// Roles that need not sign get placeholder text, keeping the cell count equal
				// across rows.
				if (SystemGlobals.isRequiredToSign(engine, assign.getRole()))
				{
					row.add(assign.getSignatureStatus().getDisplayName());
				}
				else
				{
					row.add("(Role not required to sign)");
				}
			}
			
			for (MetaDataDescription pcField : pcFields)
			{
				String key = pcField.getTitle();
				// The field's shared value, fetched with a null default, becomes the fallback for
				// the per-user string, whose multiple values are joined with a comma and space.
				String defValue = pcFieldValues.getObjectAsString(null, key);
				String value = pcFieldValues.getPerUserDisplayString(key, defValue, ", ", assign.getUser());
				row.add(value);
			}
			
			table.addRow(row.toArray());
		}
		table.setTitle("Participants");
		table.setPrintable(isPrintable());
		
		table.print(out, getEngine(), CollabReusable.getDefaultTextDecorator());
	}
	
	/**
	 * Prints the defect log: one row per summary defect with ID, creator, file, location, any
	 * user-defined defect fields and finally the text.
	 */
	private void printDefectsLong(HtmlWriter out) throws IOException
	{
		DataTable table = new DataTable();
		table.setCssClass("FillContainer");
		
		MetaDataTableGenerator tableGen = new MetaDataTableGenerator(table);
		
		table.addColumn(new DataColumnDefectId("ID"));		
		table.addColumn(new DataColumnUser("Creator"));
		table.addColumn(new DataColumnPath("File"));
		table.addColumn(new DataColumnFormatted("Location"));
		
		// Metadata columns sit between Location and Text, so each row below adds its metadata
		// values at that same point.
		tableGen.addMetaDataColumns(Defect.getUserDefinedFieldDefaults(review));		
		
		table.addColumn(new DataColumnFormatted("Text"));
		
		// One list serves every defect; it is cleared at the start of each pass, and toArray
		// copies its contents into a new array for the table.
		ArrayList<Object> row = new ArrayList<Object>(table.getColumns().size());
		for (Defect defect : summary.getDefects())
		{
			row.clear();
			
			row.add(defect.getId());
			row.add(defect.getCreator());
			
			Version version = defect.getVersion();
			// A defect with no version belongs to the review as a whole and shows [Overall] as its
			// file.
			row.add((version == null) ? "[Overall]" : version.getFilePath());
			
			// The overall locator is matched by identity against its single instance; any other
			// locator shows its toString form.
			row.add((defect.getLocator() == OverallLocator.INSTANCE) ? "[Overall]" : defect.getLocator().toString());
			
			tableGen.addMetaDataValues(defect.getUserDefinedFields(), row, "", "");
			row.add(defect.getText());
			
			table.addRow(row.toArray());
		}
		
		table.setTitle(WordUtils.capitalize(getEngine().getSystemGlobals().getDefectLabelSingular()) + " Log");
		table.setPrintable(isPrintable());
		
		table.print(out, getEngine(), CollabReusable.getDefaultTextDecorator());
	}
	
	/**
	 * Builds one sideways row holding two sections, most recent versions first and all versions
	 * second; both calls append to the same table and data list.
	 */
	private void printMaterialsSummary(HtmlWriter out) throws IOException
	{
		DataTable table = new DataTable();
		table.setCssClass("FillContainer");
		
		// Construct table data:
		ArrayList<Object> data = new ArrayList<Object>(50);
		final boolean showMetrics = getEngine().getSystemGlobals().getCollectMetrics();
		
		addMaterialsMetrics(table, data, showMetrics, false, "Most recent versions of each file");
		addMaterialsMetrics(table, data, showMetrics, true, "All versions of each file");
		
		table.setTitle("Materials Summary");
		table.setPrintable(isPrintable());
		
		table.addRow(data.toArray());
		
		table.printSideways(out, getEngine(), CollabReusable.getDefaultTextDecorator(), 5);
	}
	
	/**
	 * Appends one section for either all versions or only current ones, opening with a divider
	 * column whose value is the section title. Columns and values are added in pairs, so each
	 * feature check guards both. The changelist count is the current count in both sections.
	 */
	private void addMaterialsMetrics(DataTable table, ArrayList<Object> data, boolean showMetrics, boolean allFiles, String sectionTitle)
	{
		final SystemGlobals systemGlobals = getEngine().getSystemGlobals();
		String capitalizedDefectLabelSingular = WordUtils.capitalize(systemGlobals.getDefectLabelSingular());		
		String defectsLabelPlural = systemGlobals.getDefectsLabelPlural();
		
		table.addColumn(new DataColumnDivider(sectionTitle));
		data.add(sectionTitle);
		
		table.addColumn(new DataColumnNumeric("Num Files"));
		if ( allFiles )
			data.add(summary.getNumTotalVersions());
		else
			data.add(summary.getNumCurrentVersions());

		addFiletypeMetrics(table, data, allFiles);
		
		table.addColumn(new DataColumnNumeric("Num Changelists"));
		data.add(summary.getNumCurrentChangelists());	
		
		table.addColumn(new DataColumnNumeric("LOC (Uploaded)"));
		data.add(summary.getLocTotal(allFiles));
		table.addColumn(new DataColumnNumeric("LOC (Changed)"));
		data.add(summary.getLocChanged(allFiles));
		
		if (Product.getFeatures().supportsDocumentReview())
		{
			table.addColumn(new DataColumnNumeric("Document Pages"));
			data.add(summary.getPages(allFiles));			
		}
		
		if ( showMetrics )
		{
			table.addColumn(new DataColumnNumeric("Inspection Rate (Uploaded)"));
			// Long.MAX_VALUE marks a rate that could not be computed and is shown as N/A;
			// otherwise a value such as 1200 becomes 1200 LOC/hr.
			long ir = summary.getLocTotalPerManHour(allFiles);
			data.add((ir == Long.MAX_VALUE ? "N/A" :  ir)+ " LOC/hr");
			
			table.addColumn(new DataColumnNumeric("Inspection Rate (Changed)"));
			ir = summary.getLocChangedPerManHour(allFiles);
			data.add((ir == Long.MAX_VALUE ? "N/A" : ir) + " LOC/hr");
			
			if (Product.getFeatures().supportsDocumentReview())
			{
				table.addColumn(new DataColumnNumeric("Document Inspection Rate"));
				// Rates and densities held as doubles go through formatDouble, which prints NaN as
				// N/A.
				data.add(formatDouble(summary.getPagesPerManHour(allFiles)) + " " + " pages/hr");
			}
			
			table.addColumn(new DataColumnNumeric("Image Inspection Rate"));
			data.add(formatDouble(summary.getImagesPerManHour(allFiles)) + " " + " images/hr");

			if (Product.getFeatures().supportsAttachUrl())
			{
				table.addColumn(new DataColumnNumeric("URL Inspection Rate"));
				data.add(formatDouble(summary.getUrlsPerManHour(allFiles)) + " " + " urls/hr");
			}
			
			table.addColumn(new DataColumnNumeric("Binary Inspection Rate"));
			data.add(formatDouble(summary.getBinariesPerManHour(allFiles)) + " " + " binaries/hr");

			table.addColumn(new DataColumnNumeric("Code " + capitalizedDefectLabelSingular + " Density (Uploaded)"));
			data.add(formatDouble(summary.getDefectsPerKLocTotal(allFiles)) + " " + defectsLabelPlural + "/kLOC");
			
			table.addColumn(new DataColumnNumeric("Code " + capitalizedDefectLabelSingular + " Density (Changed)"));
			data.add(formatDouble(summary.getDefectsPerKLocChanged(allFiles)) + " " + defectsLabelPlural + "/kLOC");
			
			if (Product.getFeatures().supportsDocumentReview())
			{
				table.addColumn(new DataColumnNumeric("Document " + capitalizedDefectLabelSingular + " Density"));
				data.add(formatDouble(summary.getDefectsPerDocumentPage(allFiles)) + " " + defectsLabelPlural + "/page");
			}
	
			table.addColumn(new DataColumnNumeric("Image " + capitalizedDefectLabelSingular + " Density"));
			data.add(formatDouble(summary.getDefectsPerImage(allFiles)) + " " + defectsLabelPlural + "/image");
			
			if (Product.getFeatures().supportsAttachUrl())
			{
				table.addColumn(new DataColumnNumeric("URL " + capitalizedDefectLabelSingular + " Density"));
				data.add(formatDouble(summary.getDefectsPerURL(allFiles)) + " " + defectsLabelPlural + "/URL");
			}
			
			table.addColumn(new DataColumnNumeric("Binary File " + capitalizedDefectLabelSingular + " Density"));
			data.add(formatDouble(summary.getDefectsPerBinaryFile(allFiles)) + " " + defectsLabelPlural + "/file");
		}
	}

	/**
	 * Adds per-type file counts, using the all-versions getter when allFiles is true and the
	 * current-version getter otherwise; document and URL counts appear only when those features
	 * are supported, matching the same checks in addMaterialsMetrics.
	 */
	private void addFiletypeMetrics(DataTable table, ArrayList<Object> data, boolean allFiles)
	{
		table.addColumn(new DataColumnNumeric("Num Code Files"));
		data.add(allFiles ? summary.getNumCodeVersions() : summary.getNumCurrentCodeVersions());	
		
		if (Product.getFeatures().supportsDocumentReview())
		{		
			table.addColumn(new DataColumnNumeric("Num Documents"));
			data.add(allFiles ? summary.getNumDocumentVersions() : summary.getNumCurrentDocumentVersions());
		}
		
		table.addColumn(new DataColumnNumeric("Num Images"));
		data.add(allFiles ? summary.getNumImageVersions() : summary.getNumCurrentImageVersions());
		
		if (Product.getFeatures().supportsAttachUrl())
		{
			table.addColumn(new DataColumnNumeric("Num URLs"));
			data.add(allFiles ? summary.getNumUrlVersions() : summary.getNumCurrentUrlVersions());
		}
		
		table.addColumn(new DataColumnNumeric("Num Other Binaries"));
		data.add(allFiles ? summary.getNumBinaryVersions() : summary.getNumCurrentBinaryVersions());
	}
	
	/**
	 * Lists each most recent version with its annotation, line metrics, counted comments and the
	 * names of defects found in its conversation threads.
	 */
	private void printMaterialsLong(HtmlWriter out) throws IOException
	{
		DataTable table = new DataTable();
		table.setCssClass("FillContainer");
		
		table.addColumn(new DataColumnPath("Path"));
		table.addColumn(new DataColumnPath("Version"));
		table.addColumn(new DataColumnFormatted("Annotation"));
		table.addColumn(new DataColumnNumeric("LOC"));
		table.addColumn(new DataColumnNumeric("LOC Changed"));
		table.addColumn(new DataColumnNumeric("# Comments"));
		table.addColumn(new DataColumnFormatted(WordUtils.capitalize(getEngine().getSystemGlobals().getDefectsLabelPlural())));
		
		ChatThreadSet threadSet = review.getConversations();
		
		List<Version> versions = review.getMostRecentVersions();
		for (Version version : versions)
		{
			int numComments = 0;
			String annotation = null;
			// Sized to the review's defect count, the most one version can collect.
			ArrayList<String> defects = new ArrayList<String>(summary.getNumDefects());
			
			for (ChatThread thread : threadSet.getThreadsForVersion(version))
			{
				int count = 0;
				for (Comment comment : thread.getComments())
				{
					// Only comment types flagged for the metrics summary are counted, so a thread
					// with three comments, one of them unflagged, adds 2.
					if (comment.getType().isCountedInMetricsSummary())
					{
						count++;
					}
				}				
				numComments += count;
				
				for ( Defect defect : thread.getDefects() )
					defects.add(defect.getName());
				
				// If several annotation threads have comments, the last one visited wins, and
				// within it the last comment in the list supplies the text.
				if (thread.isAnnotation())
				{
					List<Comment> comments = thread.getComments();
					if (!SmartBearUtils.isEmpty(comments))
					{
						annotation = thread.getComments().get(comments.size() - 1).getText();
					}
				}
			}
			
			IFileMetrics metrics = version.getMetrics();

			// Missing metrics show N/A in both LOC columns; defect names are joined with a comma
			// and space, nulls are skipped, and an empty list gives an empty cell.
			table.addRow(version.getFilePath(), 
					version.getScmVersion(), 
					annotation == null ? "" : annotation,
					metrics == null ? "N/A" : metrics.getLines(),
					metrics == null ? "N/A" : metrics.getLinesAffected(),
					numComments, 
					Joiner.on(", ").skipNulls().join(defects));
		}
		
		table.setTitle("Materials Detail");
		table.setPrintable(isPrintable());
		
		table.print(out, getEngine(), CollabReusable.getDefaultTextDecorator());
	}
	
	/**
	 * Prints one titled table per conversation thread in version order. Threads tied to a version
	 * that is not among the most recent are skipped, as are annotation threads and threads with
	 * nothing left to show after filtering.
	 */
	private void printCommentsLong(HtmlWriter out) throws IOException
	{
		List<Version> versions = review.getMostRecentVersions();
		// Copied into a set for constant-time membership checks in the loop below.
		HashSet<Version> mostRecentVersions = new HashSet<Version>(versions);
		
		List<ChatThread> chatThreadList = review.getConversations().getAllThreads(true);
		Collections.sort(chatThreadList, ChatThread.BY_VERSION_COMPARATOR);
		
		for (ChatThread conversation : chatThreadList)
		{
			Version version = conversation.getVersion() ;

			boolean ignore = false;

			// A thread with no version keeps ignore false, so it always passes this filter.
			if (conversation.getVersion() != null)
				ignore = !mostRecentVersions.contains(version) ;
			
			if (ignore)
				continue;

			final String INDENT_HTML = "<br>&nbsp;&nbsp;&nbsp;&nbsp;";

			String title;
			if (conversation.isOverall())
			{
				title = "Overall Review Conversation";
			}
			else
			{
				String pathHtml = CollabReusable.getWrappablePathHtml(conversation.getLogicalVersion().getHistory().getFilePath(), out.getBrowser());
				switch (conversation.getLocator().getType())
				{
					case ANNOTATION:
						// This continue applies to the enclosing for loop and skips the annotation
						// thread entirely.
						continue;
					case OVERALL:
						pathHtml += (INDENT_HTML + "(Overall File Conversation)");
						break;
					default:
						pathHtml += (INDENT_HTML + "(" + conversation.getLocator() + ")");
				}
				
				URI uri ;
				Version originVersion = conversation.getOriginVersion();
				// With no origin version the link falls back to the review summary page; otherwise
				// it opens the file at the thread's origin location.
				if (originVersion == null)
				{
					uri = WebUi.getReviewSummary(review.getId());
				}
				else
				{
					uri = WebUi.getReviewFile(
							review.getId(),
							conversation.getOriginVersion().getId(),
							conversation.getOriginLocation(), 
							true);
				}
				pathHtml = "<a href=\"" + uri + "\">" + pathHtml + "</a>";
				title = pathHtml;
			}
			
			DataTable table = new DataTable();
			table.setCssClass("FillContainer");

			// Rows are counted before the heading is printed, so a thread whose comments are all
			// filtered out produces no output.
			int numSignificantComments = 0;
			
			table.addColumn(new DataColumnUser("Participant"));
			DataColumn textColumn = new DataColumnFormatted("Text");
			textColumn.setCssStyle("width:60%;");
			table.addColumn(textColumn);
			
			IDataColumn createdOnColumn = new DataColumnDateTime("Created On", getCurrentUser());
			createdOnColumn.setCssClass("firstCol");
			table.addColumn(createdOnColumn);			
			
			// Overall threads get no Version column, and their rows below carry three values to
			// match.
			if (!conversation.isOverall())
			{
				table.addColumn(new DataColumnFormatted("Version"));
			}
			
			for (Comment comment : conversation.getComments())
			{
				CommentType commentType = comment.getType();
				// Invisible comment types are dropped in both the all-comments and
				// significant-only modes.
				if (!commentType.isVisible())
				{
					continue;
				}
				// Value 20 shows every visible comment, while 30 keeps only those
				// isCommentSignificantToDisplay accepts; in mode 30 an acceptance is shown but a
				// mark-read entry is not.
				if ((getCommentsFormat() == COMMENTS_FORMAT_LONG) || isCommentSignificantToDisplay(comment))
				{
					numSignificantComments++;
					if (conversation.isOverall())
					{
						table.addRow(comment.getCreator(), comment.getText(), comment.getCreationDate());
					}
					else
					{
						// The Version cell comes from the thread's origin version, so every row in
						// one table shows the same value.
						table.addRow(comment.getCreator(), comment.getText(), comment.getCreationDate(), getVersionColumnData(conversation.getOriginVersion()));
					}
				}
			}
			if (numSignificantComments == 0)
			{
				continue;
			}
			out.print("<h2>");
			out.print(title);
			out.println("</h2>");
			
			table.setPrintable(isPrintable());
			
			table.print(out, getEngine(), CollabReusable.getDefaultTextDecorator());
		}
	}

	/**
	 * Returns an empty string when the version, its changelist or its SCM is missing. For the
	 * NoneSystem provider only the formatted changelist identifier is returned; otherwise it is
	 * the provider token, a space and the identifier.
	 */
	public static String getVersionColumnData(Version version) {
		String versionData = "";
		
		if(version == null)
			return versionData;
		
		Changelist changelist = version.getChangelist();		
		if(changelist == null)
			return versionData;
		
		Scm scm = changelist.getScm();
		if(scm == null)
			return versionData;
		
		return NoneSystem.INSTANCE.getToken().equals(scm.getProvider()) ? 
				changelist.getFormattedIdentifier() :
				scm.getProvider()+" "+changelist.getFormattedIdentifier();
	}


	/**
	 * Uses the default locale's number format with exactly two fraction digits and at least one
	 * integer digit, so in an English locale 0.5 becomes 0.50 and 3 becomes 3.00; NaN becomes N/A,
	 * and rounding follows the format's default half-even mode.
	 */
	public static String formatDouble(double x)
	{
		if (Double.isNaN(x)) return "N/A";
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMaximumFractionDigits(2);
		format.setMinimumFractionDigits(2);
		format.setMinimumIntegerDigits(1);
		return format.format(x);
	}

	/**
	 * Acceptances and defect changes are always significant and the listed housekeeping types
	 * never are; any other type is decided by its publish state through DISPLAY_IN_PUBLISH_STATE,
	 * so a sent comment is shown and a redacted one is not.
	 */
	public static boolean isCommentSignificantToDisplay(Comment comment)
	{
		CommentType commentType = comment.getType();
		
		switch (commentType)
		{
		case ACCEPT:
		case DEFECT_NEW:
		case DEFECT_CHANGE:
		case DEFECT_DELETE:
		case DEFECT_MARK_FIXED:
		case DEFECT_MARK_OPEN:
		case DEFECT_MARK_EXTERNAL:
		case DEFECT_MARK_NOT_EXTERNAL:
			return true; // Acceptances and defect activity are significant
		case MARK_READ:
		case FILE_UPLOAD:
		case FILES_REMOVED:
		case FILE_ANNOTATION:
		case COMMENT_MOVED:            
			return false; // Those comments with these types are not significant
		default:
			return comment.getPublishState().accept(DISPLAY_IN_PUBLISH_STATE);
		}
	}
	
	/**
	 * Each integer format is parsed from its select, with the section default used when parsing
	 * gives no value.
	 */
	private int getDefectsFormat() { return NumberUtils.parseInteger(inputDefectsFormat.getValue(), DEFECTS_FORMAT_DEFAULT); }
	private int getMaterialsFormat() { return NumberUtils.parseInteger(inputMaterialsFormat.getValue(), MATERIALS_FORMAT_DEFAULT); }
	private int getCommentsFormat() { return NumberUtils.parseInteger(inputCommentsFormat.getValue(), COMMENTS_FORMAT_DEFAULT); }
	/**
	 * String options are on only when the value equals YES exactly; any other value, including
	 * null, reads as off.
	 */
	private boolean getChecklistHistory() { return CHECKLIST_HISTORY_YES.equals(checklistHistoryOption.getValue()); }
	private boolean getFileActivity() { return FILE_ACTIVITY_YES.equals(inputFileActivityOption.getValue()); }
	/**
	 * Supplies the form whose values getArchiveFormatUrl copies into the self URL.
	 */
	@Override protected Form getOptionsForm() { return form; }
	
	/* ---------------- Report Format Options ---------------- */
	
	/* Defects */
	public static final String DEFECTS_FORMAT_TOKEN = "defectsFormat";
	/**
	 * Format levels are ordered numbers so print can enable sections with >= comparisons.
	 */
	public static final int DEFECTS_FORMAT_NONE = 0; 
	public static final int DEFECTS_FORMAT_LONG = 20; 
	public static final int DEFECTS_FORMAT_DEFAULT = DEFECTS_FORMAT_LONG;
	
	/* Materials */
	public static final String MATERIALS_FORMAT_TOKEN = "materialsFormat";
	public static final int MATERIALS_FORMAT_NONE = 0; 
	/**
	 * Summary (10) is below List files (20), so choosing List files prints the summary as well.
	 */
	public static final int MATERIALS_FORMAT_SUMMARY = 10; 
	public static final int MATERIALS_FORMAT_LONG = 20;
	public static final int MATERIALS_FORMAT_DEFAULT = MATERIALS_FORMAT_SUMMARY;
	private static final IDropDownItem[] MATERIALS_FORMAT_DROPDOWNITEMS = new IDropDownItem[] {
		new DropDownItem(String.valueOf(MATERIALS_FORMAT_NONE), "Hide materials section"), 
		new DropDownItem(String.valueOf(MATERIALS_FORMAT_SUMMARY), "Summarize only"),
		new DropDownItem(String.valueOf(MATERIALS_FORMAT_LONG), "List files")		
	};
	
	/* Comments */
	public static final String COMMENTS_FORMAT_TOKEN = "commentsFormat";
	public static final int COMMENTS_FORMAT_NONE = 0; 
	public static final int COMMENTS_FORMAT_LONG = 20;
	/**
	 * Significant-only (30) is numbered above all-comments (20), so both pass the section check in
	 * print, and printCommentsLong tells them apart by testing for exactly 20.
	 */
	public static final int COMMENTS_FORMAT_SHORT = 30;
	/**
	 * Comments are hidden by default.
	 */
	public static final int COMMENTS_FORMAT_DEFAULT = COMMENTS_FORMAT_NONE;
	private static final IDropDownItem[] COMMENTS_FORMAT_DROPDOWNITEMS = new IDropDownItem[] {
		new DropDownItem(String.valueOf(COMMENTS_FORMAT_NONE), "Hide comments section"), 
		new DropDownItem(String.valueOf(COMMENTS_FORMAT_LONG), "Display all comments"),
		new DropDownItem(String.valueOf(COMMENTS_FORMAT_SHORT), "Display only significant comments")
	};

	/* File Activity */
	public static final String FILE_ACTIVITY_TOKEN = "fileActivity";
	public static final String FILE_ACTIVITY_NO = "NO"; 
	public static final String FILE_ACTIVITY_YES = "YES"; 
	/**
	 * File activity is shown by default.
	 */
	public static final String FILE_ACTIVITY_DEFAULT = FILE_ACTIVITY_YES;
	private static final IDropDownItem[] FILE_ACTIVITY_DROPDOWNITEMS = new IDropDownItem[] {
		new DropDownItem(String.valueOf(FILE_ACTIVITY_YES), "Display file activity section"), 
		new DropDownItem(String.valueOf(FILE_ACTIVITY_NO), "Hide file activity section"),
	};

	/* Checklist History */
	public static final String CHECKLIST_HISTORY_TOKEN = "checklistHistory";
	public static final String CHECKLIST_HISTORY_NO = "NO"; 
	public static final String CHECKLIST_HISTORY_YES = "YES"; 
	public static final String CHECKLIST_HISTORY_DEFAULT = CHECKLIST_HISTORY_NO;
	private static final IDropDownItem[] CHECKLIST_HISTORY_DROPDOWNITEMS = new IDropDownItem[] {
		new DropDownItem(CHECKLIST_HISTORY_NO, "Hide Checklist History"), 
		new DropDownItem(CHECKLIST_HISTORY_YES, "Display Checklist History")
	};
}
