/*
 * Turns a configurable report definition into a web page, a CSV download, an SQL download or a
 * printable HTML page. doInit builds one configuration form from the subclass's columns and
 * filters: column checkboxes, filter inputs, two sort inputs, a title, a row limit and a hidden
 * data-format field. doPageLoad reads the data-format request parameter and either hands off to an
 * inner controller or lets print render the form and a results box. Every output path reads the
 * same lazily built report from getDynReport. When permission processing applies, a hidden review
 * ID column is appended and rows are checked against review access before output.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.dynreport.AbstractDynReport;
import com.welvitro.ccollab.dynreport.DynQueryTable;
import com.welvitro.ccollab.dynreport.DynReportUtils;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.IDbFilter;
import com.welvitro.ccollab.dynreport.ReportState;
import com.welvitro.ccollab.dynreport.impl.IDbColumnInvisible;
import com.welvitro.ccollab.dynreport.impl.defect.DefectDbColumnSingletons;
import com.welvitro.ccollab.dynreport.impl.review.ReviewDbColumnSingletons;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.html.TitleBox;
import com.welvitro.ccollab.webframework.CleanHtmlPageController;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.RedirectController;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.extjs.dialog.Dialog;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputCheckbox;
import com.welvitro.html.form.InputHeader;
import com.welvitro.html.form.InputHidden;
import com.welvitro.html.form.InputInteger;
import com.welvitro.html.form.InputSortOrder;
import com.welvitro.html.form.InputText;
import com.welvitro.html.table.DataTable;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.io.CsvWriter;
import com.welvitro.text.AbstractTextDecorator;
import com.welvitro.text.HtmlLineDecorator;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.UnicodeUtils;
import com.welvitro.util.UtcDateUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletOutputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

/**
 * Subclasses supply every column, every filter and an empty report object; this class wires them
 * to the form, the output formats and the access checks.
 */
public abstract class AbstractDynReportController
    extends ReviewPageController
{
    /**
     * Anchor printed just before the results box; the POST-to-GET redirect appends "#data" so the
     * browser lands on the results.
     */
    public static final String ANCHOR_REPORT_DATA = "data";

    /**
     * Any non-empty value makes print show an empty table and a confirmation note instead of
     * running the query.
     */
    public static final String PROMPT_FIRST_PARAM = "promptFirst";

    /**
     * Built on the first getDynReport call and reused for the rest of this controller's life, so
     * later addColumn calls on it persist.
     */
    private AbstractDynReport reportCache = null;

    /**
     * Filled in doInit from the abstract getters; columnInclusions is kept index-aligned with
     * columns.
     */
    private List<IDbFilter> filters;
    private List<IDbColumn> columns;

    protected abstract List<IDbColumn> getAllColumns();

    protected abstract List<IDbFilter> getAllFilters();

    protected abstract AbstractDynReport createDynReport();

    private Form form;
    /**
     * One entry per element of columns, with null for invisible columns, so isColumnVisible can
     * look entries up by the same index.
     */
    private List<InputCheckbox> columnInclusions;
    private List<InputSortOrder> sortInputs;
    private InputInteger inputMaxRows;
    private InputText inputReportTitle;

    /**
     * Request parameter that selects the output; the hidden form input and the page script use the
     * same literal name.
     */
    private static final String DATA_FORMAT_PARAMETER = "data-format";
    private static final String HTML_COMMAND_TOKEN = "html";
    private static final String CSV_COMMAND_TOKEN = "csv";
    private static final String CSV_COMMAND_TITLE = "CSV";
    private static final IconImage CSV_COMMAND_ICON = IconImage.CSV;
    private static final String CSV_COMMAND_TOOLTIP = "Download all data in Comma-Separated Value format";

    private static final String SQL_COMMAND_TOKEN = "sql";
    private static final String SQL_COMMAND_TITLE = "SQL";
    private static final IconImage SQL_COMMAND_ICON = IconImage.SQL;
    private static final String SQL_COMMAND_TOOLTIP = "View the SQL query used to make this report";

    private static final String PRINTABLE_COMMAND_TOKEN = "printable";
    private static final String PRINTABLE_COMMAND_TITLE = "Printable";
    private static final IconImage PRINTABLE_COMMAND_ICON = IconImage.PRINT;
    private static final String PRINTABLE_COMMAND_TOOLTIP = "Printable HTML format";

    private static final String LINKTO_COMMAND_TITLE = "Link";
    private static final IconImage LINKTO_COMMAND_ICON = IconImage.BOOKMARK;
    private static final String LINKTO_COMMAND_TOOLTIP = "View direct link to this report";
    private static final String LINKTO_DIALOG_TITLE = "Report Link";
    private static final String LINKTO_DIALOG_MESSAGE_START =
        "To restore this report configuration, copy or bookmark <a href=\"";
    private static final String LINKTO_DIALOG_MESSAGE_END = "\">this link</a>.";

    private static final String DEFAULT_REPORT_TITLE = "Custom Review List Report";

    /**
     * Drives both the number of sort inputs built in doInit and the number of sort facts in the
     * report description.
     */
    private static final int NUM_SORTABLE_COLUMNS = 2;
    /**
     * getMaxNumRows clamps the user's value to MAX_NUM_ROWS, and the form input uses these as
     * default and maximum.
     */
    private static final int DEFAULT_NUM_ROWS = 50;
    private static final int MAX_NUM_ROWS = 2000;

    private static final Log LOG = LogFactory.getLog (AbstractDynReportController.class);

    @Override
    public String getPageTitle()
    {
        return getReportTitle();
    }

    @Override
    public IconImage getIcon()
    {
        return IconImage.REPORTS;
    }

    @Override
    public String getHelpContextToken()
    {
        return "ws-report";
    }

    @Override
    public boolean wantStandardWrapper()
    {
        // Only the HTML format gets the standard page wrapper; the other formats are served by the
        // controllers that doPageLoad returns.
        return HTML_COMMAND_TOKEN.equals (getFormat());
    }

    @Override
    public boolean isUserActivityUpdatedOnLoad()
    {
        // A CSV download is not counted as user activity; every other format defers to the parent.
        if (CSV_COMMAND_TOKEN.equals (getFormat()))
            return false;
        else
            return super.isUserActivityUpdatedOnLoad();
    }

    @Override
    public boolean isEnabled()
    {
        return Product.getFeatures().supportsReports();
    }

    @Override
    public Controller doPageLoad (boolean fillFormSuccessful)
    {
        // A redirect from the parent takes precedence over everything below.
        Controller redirect = super.doPageLoad (fillFormSuccessful);
        if (redirect != null)
            return redirect;

        // The access check runs before the format dispatch, so it applies to every output format.
        if (!getEngine().getSystemGlobals().getShowReportsAccess().hasAccess (getCurrentUser()))
        {
            Home home = new Home();
            home.appendError ("The system administrator has disabled your access to the reporting system.");
            return home;
        }

        String dataFormat = getFormat();
        // Checked in order csv, sql, printable. An "sql" request when advancedReports is false
        // matches none of these branches and falls through to return null.
        if (CSV_COMMAND_TOKEN.equals (dataFormat))
            return new CsvReportDecorator();
        else if (SQL_COMMAND_TOKEN.equals (getFormat()) && advancedReports())
            return new SqlReportDecorator();
        else if (PRINTABLE_COMMAND_TOKEN.equals (getFormat()))
            return new PrintableReportDecorator();
        else if (getRequest().getMethod().equals("POST") && HTML_COMMAND_TOKEN.equals (getFormat()))
        {
            // Redirect a POST to the equivalent GET URL, if it is short enough for the browser.

            String url = getUrlToSelfWithQuery (HTML_COMMAND_TOKEN) + "#" + ANCHOR_REPORT_DATA;
            // If the GET URL is too long for the browser, no redirect happens and the POST is
            // rendered directly by print.
            if (url.length() < Browser.getMaximumUrlLength())
                return new RedirectController (url);
        }
        // Null means this controller renders the page itself through print.
        return null;
    }

    @Override
    public void doInit()
    {
        // filters and columns must be set before the form is built, because the checkbox loop and
        // getColumnsAsDropDownItems both read columns.
        super.doInit();
        SystemGlobals systemGlobals = engine.getSystemGlobals();

        // Initialize the list of filters.
        filters = getAllFilters();

        // Initialize the list of columns.
        columns = getAllColumns();

        // Build the configuration form.
        form = new Form();
        form.setName ("reportConfig");
        form.setSubmitTitle ("Run");
        addForm (form);

        // Add checkboxes that set whether columns are to be included or omitted.
        columnInclusions = new ArrayList<InputCheckbox> (columns.size());
        form.addInput (new InputHeader ("Columns"));
        for (IDbColumn column : columns)
        {
            // Invisible columns get a null placeholder and no checkbox, which keeps the
            // columnInclusions indices aligned.
            if (column instanceof IDbColumnInvisible)
            {
                columnInclusions.add (null);
            }
            else
            {
                // Checkbox name is the column token plus "Vis"; for example, token "author" gives
                // "authorVis".
                InputCheckbox input = InputCheckbox.create (column.getToken() + "Vis");
                input.setTitle (DataModelUtils.replaceCustomLabels (column.getDataColumn().getTitle(), systemGlobals));
                columnInclusions.add (input);
                form.addInput (input);
            }
        }

        // Add fields that restrict filter criteria.
        form.addInput (new InputHeader ("Filters"));
        for (IDbFilter filter : filters)
            form.addInput (filter.getFormInput (getEngine()));

        // Add inputs that set sort ordering.
        form.addInput (new InputHeader ("Options"));
        sortInputs = new ArrayList<InputSortOrder> (NUM_SORTABLE_COLUMNS);
        // Builds inputs named sort0 and sort1, titled "#1" and "#2"; each drop-down lists every
        // column, including invisible ones.
        for (int k = 0; k < NUM_SORTABLE_COLUMNS; k++)
        {
            InputSortOrder input = new InputSortOrder (getColumnsAsDropDownItems());
            input.setName ("sort" + k);
            input.setTitle ("Sort Ordering #" + (k + 1));
            sortInputs.add (input);
            form.addInput (input);
        }

        inputReportTitle = new InputText();
        inputReportTitle.setName ("reportTitle");
        inputReportTitle.setTitle ("Report Title");
        inputReportTitle.setEncodedHelpDoc ("Text to display as the title of the report");
        inputReportTitle.setDefaultValue ("");
        inputReportTitle.setMinLength (0);
        inputReportTitle.setMaxLength (255);
        form.addInput (inputReportTitle);

        inputMaxRows = new InputInteger();
        inputMaxRows.setName ("maxrows");
        inputMaxRows.setTitle ("Max # Rows");
        inputMaxRows.setEncodedHelpDoc (
            "When querying from export format (e.g. CSV, Printable) there is no limit on the number of rows.");
        inputMaxRows.setDefaultValue (DEFAULT_NUM_ROWS);
        inputMaxRows.setMinValue (1);
        inputMaxRows.setMaxValue (MAX_NUM_ROWS);

        // See javascript in print() method
        InputHidden input = new InputHidden ("data-format", "html");
        form.addInput (input);

        // The row-limit input is added after the hidden field, so it is the last visible option.
        form.addInput (inputMaxRows);
    }

    @Override
    public void print (HtmlWriter out)
        throws IOException
    {
        // Prints the configuration form first; the results box, if any, follows below it.
        form.printAsLongForm (this, out, true, true, 2);

        out.println ("<script type=\"text/javascript\">");
        out.println ("function reportFormSubmit(dataFormat) {");
        out.println ("reportConfigForm = document.getElementById(\"reportConfig\");");
        out.println ("reportConfigForm.elements['data-format'].value = dataFormat;");
        out.println ("reportConfigForm.submit();");
        out.println ("reportConfigForm.elements['data-format'].value = 'html';}");
        out.println ("</script>");

        // The first call here builds the cached report from the submitted form values.
        AbstractDynReport dynReport = getDynReport();

        // Returns before the results box is printed and before any query runs.
        if (dynReport.getColumns().isEmpty())
        {
            out.println ("<p><b>No columns selected.</b>");
            out.println ("<br/>You must select columns to display in your report.");
            return; // exit early and do not run the query
        }

        TitleBox resultsBox = new TitleBox ("Results");
        // The dialog's link carries the current form data with data-format=html, so opening it
        // restores this configuration.
        TitleBox.MenuItem item = new TitleBox.MenuItem (LINKTO_COMMAND_TITLE, LINKTO_COMMAND_ICON, LINKTO_COMMAND_TOOLTIP);
        item.setOnClickJavascript (Dialog.getMessageDialogJs (true, LINKTO_DIALOG_TITLE,
            LINKTO_DIALOG_MESSAGE_START + getUrlToSelfWithQuery (HTML_COMMAND_TOKEN) +
                LINKTO_DIALOG_MESSAGE_END, null));
        resultsBox.addMenuItem (item);

        User user = getCurrentUser();
        boolean doPermsProcessing = isPermsProcessingRequired(user);
        // The SQL item is offered only when advanced reports are on and no permission processing
        // applies to this user.
        if (advancedReports() && !doPermsProcessing)
        {
            item = new TitleBox.MenuItem (SQL_COMMAND_TITLE, SQL_COMMAND_ICON, SQL_COMMAND_TOOLTIP,
                getUrlToSelfWithQuery (SQL_COMMAND_TOKEN));
            // Submits the live form with data-format=sql, so unsaved edits are included; "return
            // false" stops the href from being followed.
            item.setOnClickJavascript ("reportFormSubmit('" + SQL_COMMAND_TOKEN + "');return false;");
            resultsBox.addMenuItem (item);
        }
        // Printable has no onclick handler, so it follows the URL built from the form data when
        // the page was printed.
        resultsBox.addMenuItem (new TitleBox.MenuItem (PRINTABLE_COMMAND_TITLE, PRINTABLE_COMMAND_ICON,
            PRINTABLE_COMMAND_TOOLTIP, getUrlToSelfWithQuery (PRINTABLE_COMMAND_TOKEN)));
        item = new TitleBox.MenuItem (CSV_COMMAND_TITLE, CSV_COMMAND_ICON, CSV_COMMAND_TOOLTIP,
            getUrlToSelfWithQuery (CSV_COMMAND_TOKEN));
        item.setOnClickJavascript ("reportFormSubmit('" + CSV_COMMAND_TOKEN + "');return false;");
        resultsBox.addMenuItem (item);

        // Fetch and render the data table.  Instrument how long it takes.
        long millisBeforeQuery = System.currentTimeMillis();
        int maxRows = getMaxNumRows();
        DataTable resultsTable;
        if (promptFirst())
        {
            // Create an empty DataTable; results are fetched only once the "Run" button
            // is clicked.
            resultsTable = new DataTable();
        }
        else
        {
            // One row more than the limit is requested so truncation can be detected: with maxRows
            // 50, 51 rows are requested, and if 51 come back the warning appears while print still
            // shows only 50.
            int rowsToRequest = maxRows + 1;
            if (doPermsProcessing)
            {
                // The row limit is lifted and the secret review ID column is appended;
                // DynQueryTable receives the flag and the user.
                rowsToRequest = Integer.MAX_VALUE;
                addReviewIDSecret(dynReport);
            }

            // Log that the report was run by this user.
            logReportRanByUser(user);

            // If Location is the column, add a computed IDefectLocator column
            // so the table (with links etc) can be rendered.
            if (this instanceof ReportDefectList)
            {
                List<IDbColumn> columns = dynReport.getColumns();
                for (IDbColumn column : columns)
                {
                    // The token is compared case-insensitively. The break right after addColumn
                    // ends the loop before the column list is iterated again.
                    if (DefectDbColumnSingletons.DEFECT_LOCATION.getToken().equalsIgnoreCase (column.getToken()))
                    {
                        dynReport.addColumn (DefectDbColumnSingletons.DEFECT_LOCATOR_TYPE);
                        break;
                    }
                }
            }

            resultsTable = new DynQueryTable (getEngine(), dynReport, rowsToRequest, doPermsProcessing, user);
        }
        long millisDuringQuery = System.currentTimeMillis() - millisBeforeQuery;

        out.println ("<a name=\"" + ANCHOR_REPORT_DATA + "\"></a>");
        resultsBox.printTitleBoxStart (out);
        int numRows = resultsTable.getRows().size();
        if (numRows > maxRows)
        {
            CommonHtml.printNoteBarStart (out, CommonHtml.NotebarVariant.MESSAGE);
            // Picks the wording, e.g. 1 gives "row is" and 50 gives "rows are".
            String s = (maxRows == 1) ? " is" : "s are";
            out.println ("<b>Warning:</b> Only the first <b>" + maxRows + "</b> row" + s + " being displayed.");
            CommonHtml.printNoteBarEnd (out);
        }

        out.print ("<h2>");
        out.printEncodedHtml (getReportTitle());
        out.println ("</h2>");

        out.print ("<h4>");
        // The description lists the active filters and sort orders, plus the query time, since a
        // non-negative value is passed.
        out.print (getReportDescriptionHtml (millisDuringQuery));
        out.println ("</h4>");
        out.println ("<br>");

        if (promptFirst())
        {
            CommonHtml.printNoteBarStart (out, CommonHtml.NotebarVariant.MESSAGE);
            out.println ("<b>Confirm Report Parameters</b>" + "<br/>If the above parameters are correct, click the \""
                + form.getSubmitTitle() + "\" button.");
            CommonHtml.printNoteBarEnd (out);
        }
        else if (numRows == 0)
        {
            CommonHtml.printNoteBarStart (out, CommonHtml.NotebarVariant.ERROR);
            out.println ("<b>No rows selected.</b><br>No results matched the query you constructed.");
            CommonHtml.printNoteBarEnd (out);
        }
        else
        {
            // maxRows is passed so the extra row requested for the truncation check is not
            // rendered.
            resultsTable.print (out, getEngine(), CollabReusable.getDefaultTextDecorator(), maxRows);
        }
        resultsBox.printTitleBoxEnd (out);
    }

    protected boolean promptFirst()
    {
        // Only presence matters; any non-empty value enables the prompt.
        return StringUtils.isNotEmpty (getRequest().getParameter (PROMPT_FIRST_PARAM));
    }

    /**
     * Serves the report as a CSV attachment named report.csv, using every row with no row limit.
     */
    private class CsvReportDecorator
        extends AttachmentController
    {
        @Override
        public String getFilename()
        {
            return getReportExportFileName() + ".csv";
        }

        @Override
        public String getMimeType()
        {
            return "text/csv";
        }

        @Override
        public boolean isUserActivityUpdatedOnLoad()
        {
            return false;
        }

        @Override
        public void emitResponse()
            throws IOException, CollabException
        {
            ServletOutputStream outputStream = getResponse().getOutputStream();
            // write BOM (byte order mark)
            outputStream.write (UnicodeUtils.getBomUtf8());
            PrintWriter writer = new PrintWriter (new OutputStreamWriter (outputStream, "UTF-8"));

            // printCsv closes the CsvWriter in its finally block, which also ends the wrapped
            // writer.
            printCsv (new CsvWriter (writer));
        }
    }

    /**
     * Renders every row (no row limit) as a bare HTML table, with tags stripped from each cell's
     * HTML content.
     */
    private void printHtmlPrintable (HtmlWriter out)
        throws IOException
    {
        IDatabaseDialect dialect = engine.getImplData().getStoredProcedures().getDatabaseDialect();
        SystemGlobals systemGlobals = getEngine().getSystemGlobals();
        AbstractTextDecorator textDecorator = HtmlLineDecorator.INSTANCE;
        // Taken before addReviewIDSecret runs below, so its length excludes the secret column and
        // matches the trimmed rows.
        IDataColumn[] dataColumns = getDataColumns();
        Browser browser = out.getBrowser();

        out.print ("<div class=\"Printable\">");

        out.print ("<h1>");
        out.printEncodedHtml (getReportTitle());
        out.println ("</h1>");

        out.print ("<h4>");
        // -1 leaves out the query-time line, because this path does not time the query.
        out.print (getReportDescriptionHtml (-1));
        out.println ("</h4>");
        out.println ("<br>");

        out.println ("<table class=\"DataTable\" cellspacing=\"0\" cellpadding=\"0\">");
        out.println ("<thead><tr>");

        for (IDataColumn column : dataColumns)
        {
            out.print ("<th align=\"" + column.getAlignHoriz() + "\">");
            out.printEncodedHtml (DataModelUtils.replaceCustomLabels (column.getTitle(), systemGlobals));
            out.println ("</th>");
        }

        out.println ("</tr></thead>");

        Object row[];
        AbstractDynReport dynReport = getDynReport();

        User currentUser = getCurrentUser();
        boolean doPermsProcessing = isPermsProcessingRequired (currentUser);
        if (doPermsProcessing)
        {
            addReviewIDSecret (dynReport);
        }
        // Integer.MAX_VALUE means no row limit for the printable export.
        IQueryResultStream rowIter = dynReport.getData (getEngine(), Integer.MAX_VALUE);
        logReportRanByUser(currentUser);
        try
        {
            while ((row = rowIter.read()) != null)
            {
                int numColumns = row.length;
                if (doPermsProcessing)
                {
                    // The secret review ID is the last cell because addReviewIDSecret appends its
                    // column last. For example, a 4-cell row becomes 3 displayed cells plus an ID,
                    // and the row is skipped entirely if that review is not accessible.
                    --numColumns;
                    Integer reviewID = dialect.convertSqlToInteger (row[ numColumns ]);
                    Object[] newRow = new Object[ numColumns ];
                    System.arraycopy (row, 0, newRow, 0, numColumns);
                    row = newRow;
                    if (!canAccessReview (currentUser, reviewID))
                        continue;
                }

                out.println ("<tr>");
                // k indexes both the row and dataColumns, relying on the query returning cells in
                // column order.
                for (int k = 0; k < numColumns; k++)
                {
                    Object data = row[ k ];
                    IDataColumn col = dataColumns[ k ];
                    out.print ("<td style=\"text-align:" + col.getAlignHoriz() + ";\""
                        + (col.canWrap() ? "" : " nowrap") + ">");

                    // Format for an HTML printable format.
                    out.print ( (data == null) ? "" : HtmlWriter.stripTags (col.getHtmlContent (getEngine(), data,
                        textDecorator, browser)));

                    out.println ("</td>");
                }

                out.println ("</tr>");
            }
        }
        finally
        {
            // The result stream is closed even if rendering throws.
            rowIter.close();
        }

        out.println ("</table>");

        out.print ("</div>");
    }

    private class PrintableReportDecorator
        extends CleanHtmlPageController
    {
        @Override
        public String getHelpContextToken()
        {
            return "ws-report";
        }

        @Override
        public String getPageTitle()
        {
            return getReportTitle();
        }

        @Override
        public void print (HtmlWriter out)
            throws IOException, CollabException
        {
            printHtmlPrintable (out);
        }
    }

    /**
     * Writes a header line of column titles, then one line per accessible row, using each column's
     * plain-text content.
     */
    private void printCsv (CsvWriter writer)
        throws IOException
    {
        IDatabaseDialect dialect = engine.getImplData().getStoredProcedures().getDatabaseDialect();
        SystemGlobals systemGlobals = getEngine().getSystemGlobals();

        // Header titles come from the columns before the secret column is added, so the header and
        // the trimmed rows have the same width.
        for (IDbColumn column : getDynReport().getColumns())
            writer.writeCell ( DataModelUtils.replaceCustomLabels (column.getDataColumn().getTitle(), systemGlobals));

        writer.writeEndOfLine();

        IDataColumn[] dataColumns = getDataColumns();
        AbstractDynReport dynReport = getDynReport();

        User currentUser = getCurrentUser();
        boolean doPermsProcessing = isPermsProcessingRequired(
            currentUser);
        if (doPermsProcessing)
        {
            addReviewIDSecret (dynReport);
        }
        IQueryResultStream rowIter = dynReport.getData (getEngine(), Integer.MAX_VALUE);
        // Logging uses CollabReusable.getCurrentUser(), while the access checks use the
        // controller's current user.
        User executingUser = CollabReusable.getCurrentUser();
        logReportRanByUser(executingUser);

        try
        {
            Object[] row;
            while ((row = rowIter.read()) != null)
            {
                int numColumns = row.length;

                if (doPermsProcessing)
                {
                    // Same trimming as the printable path: the last cell holds the review ID, is
                    // dropped from the row, and decides whether the row is written.
                    --numColumns;
                    Integer reviewID = dialect.convertSqlToInteger (row[ numColumns ]);
                    Object[] newRow = new Object[ numColumns ];
                    System.arraycopy (row, 0, newRow, 0, numColumns);
                    row = newRow;
                    if (!canAccessReview (currentUser, reviewID))
                        continue;
                }

                for (int k = 0; k < numColumns; k++)
                {
                    Object data = row[ k ];
                    writer.writeCell (dataColumns[ k ].getContent (data));
                }
                writer.writeEndOfLine();
            }
        }
        finally
        {
            // Both are closed in finally, with the writer first; an exception from writer.close()
            // would skip rowIter.close().
            writer.close();
            rowIter.close();
        }
    }

    /**
     * Serves the report's SQL text as an attachment named report.sql.
     */
    private class SqlReportDecorator
        extends AttachmentController
    {
        @Override
        public String getFilename()
        {
            return getReportExportFileName() + ".sql";
        }

        @Override
        public String getMimeType()
        {
            return "text/sql";
        }

        @Override
        public void emitResponse()
            throws IOException, CollabException
        {
            printSql (new HtmlWriter (getResponse().getWriter(), Browser.fromRequest (getRequest())));
        }
    }

    private void printSql (HtmlWriter out)
        throws IOException
    {
        // The generated SQL is printed as one line.
        out.println (getDynReport().getSql (getEngine(), false));
    }

    private AbstractDynReport getDynReport()
    {
        // The report is built once, so the column additions made later in print and the export
        // methods persist for this controller.
        if (reportCache == null)
        {
            reportCache = createDynReport();

            // Add the checked columns.
            for (IDbColumn column : columns)
            {
                // Only checked, non-invisible columns are added, in the order of columns.
                if (isColumnVisible (column))
                    reportCache.addColumn (column);
            }

            // Add all filters.
            for (IDbFilter filter : filters)
                reportCache.addFilter (filter);

            // Add the sort orderings.
            for (InputSortOrder input : sortInputs)
            {
                String sortType = input.getSortType();
                IDbColumn sortColumn = DynReportUtils.getColumnByToken (columns, input.getSortItem());
                // Skipped when the sort type is empty or the token matches no column. "asc" gives
                // ascending, and any other non-empty type gives descending.
                if (!StringUtils.isNotEmpty (sortType) || sortColumn == null)
                    continue;
                boolean isAscending = "asc".equals (sortType);
                reportCache.addOrdering (sortColumn, isAscending);
            }
        }

        return reportCache;
    }

    private boolean isColumnToBeShown (IDbColumn column)
    {
        return (!(column instanceof IDbColumnInvisible));
    }

    private boolean isColumnVisible (IDbColumn column)
    {
        // Determine whether the column should be displayed.
        int c = columns.indexOf (column);
        boolean visible = isColumnToBeShown (column);
        visible = visible && columnInclusions.get (c).isChecked();
        return visible;
    }

    private IDropDownItem[] getColumnsAsDropDownItems()
    {
        SystemGlobals systemGlobals = getEngine().getSystemGlobals();
        // One item per column, keyed by token and labelled with the title after custom labels are
        // replaced.
        IDropDownItem[] result = new IDropDownItem[ columns.size() ];
        for (int k = 0; k < result.length; k++)
        {
            IDbColumn column = columns.get (k);
            String display = DataModelUtils.replaceCustomLabels (column.getDataColumn().getTitle(), systemGlobals);
            String key = column.getToken();
            result[ k ] = new DropDownItem (key, display);
        }
        return result;
    }

    private int getMaxNumRows()
    {
        int numRowsRequested = DEFAULT_NUM_ROWS;
        if (inputMaxRows != null)
        {
            // numRowsRequested is passed to getIntValue as the fallback value.
            numRowsRequested = inputMaxRows.getIntValue (numRowsRequested);
        }

        // Caps the value even if the input allowed more; for example, 5000 becomes 2000.
        return (Math.min (MAX_NUM_ROWS, numRowsRequested));
    }

    private String getUrlToSelfWithQuery (String formatToken)
    {
        HashMap<String, String> props = new HashMap<String, String>();
        // Hidden controls are included, so the data-format field is copied too; the put below
        // overrides it with the requested token.
        form.getFormData (props, false /* do not include defaults */,
            true /* include hidden controls too */);
        if (formatToken != null)
            props.put (DATA_FORMAT_PARAMETER, formatToken);
        return getUrlToSelf (props);
    }

    private String getFormat()
    {
        // Default to HTML when the parameter is missing or blank.
        String dataFormat = getRequest().getParameter (DATA_FORMAT_PARAMETER);
        if (StringUtils.isNotBlank (dataFormat))
            return dataFormat;
        else
            return HTML_COMMAND_TOKEN;
    }

    private IDataColumn[] getDataColumns()
    {
        // Reflects whatever columns the cached report holds at the time of the call, including any
        // added after it was built.
        List<IDbColumn> columns = getDynReport().getColumns();
        IDataColumn[] result = new IDataColumn[ columns.size() ];
        for (int k = 0; k < result.length; k++)
        {
            result[ k ] = columns.get (k).getDataColumn();
        }
        return result;
    }

    private String getReportTitle()
    {
        // Read straight from the request; a blank title falls back to the default, and the result
        // is trimmed.
        String title = getRequest().getParameter ("reportTitle");
        if (StringUtils.isBlank (title))
            title = DEFAULT_REPORT_TITLE;
        return title.trim();
    }

    private String getReportExportFileName()
    {
        return "report";
    }

    private ReportState getReportState()
    {
        // Sort facts are read from a fresh state loaded from the form, not from the cached report.
        ReportState state = new ReportState();
        state.loadStateFromForm (form);
        return state;
    }

    private String getReportDescriptionHtml (long millisDuringQuery)
    {
        ArrayList<String> facts = new ArrayList<String> (30);

        ReportState state = getReportState();
        SystemGlobals systemGlobals = getEngine().getSystemGlobals();

        if (form == null)
            throw new IllegalStateException ("form must be populated before getReportDescriptionHtml()");

        // Add descriptions for whichever filters are active.
        for (IDbFilter filter : getDynReport().getFilters (true /* only the enabled filters */))
        {
            String title = ESAPI.encoder().encodeForHTML (
                DataModelUtils.replaceCustomLabels (filter.getTitle(), systemGlobals) );
            String value = ESAPI.encoder().encodeForHTML (filter.getHumanReadableValue (getEngine()));
            facts.add (title + ": " + value);
        }

        for (int k = 0; k < NUM_SORTABLE_COLUMNS; k++)
        {
            boolean direction = state.getColumnOrderingDirection (k);
            // A sort slot whose token matches no column adds no fact.
            IDbColumn column = DynReportUtils.getColumnByToken (columns, state.getColumnOrderingToken (k));
            if (column != null)
            {
                facts.add ("Sort #" + (k + 1) + ": "
                    + ESAPI.encoder().encodeForHTML (
                    DataModelUtils.replaceCustomLabels (column.getDataColumn().getTitle(), systemGlobals) )
                    + " " +
                    (direction ? "ascending" : "descending"));
            }
        }

        // A negative time, as passed by the printable path, leaves out the query-time fact.
        if (millisDuringQuery >= 0)
        {
            facts.add ("Database query time: "
                + SmartBearUtils.getRoundedDurationString (millisDuringQuery, false));
        }

        // Now write out all facts as HTML.
        StringBuilder result = new StringBuilder (facts.size() * 200 + 200);
        result.append ("<ul>");

        // The creator and time bullet always comes first, and the time is formatted for the user
        // with the UTC date utilities.
        result.append ("<li>Report created for ")
            .append (ESAPI.encoder().encodeForHTML (getCurrentUser().getDisplayName()))
            .append (" on ")
            .append (ESAPI.encoder().encodeForHTML (getCurrentUser().getFormattedDateTime (UtcDateUtils.UTC())))
            .append ("</li>");

        for (String fact : facts)
            result.append ("<li>").append (fact).append ("</li>");
        result.append ("</ul>");
        return result.toString();
    }

    /**
     * @return true if user is allowed to access the Review with reviewID
     */
    private boolean canAccessReview (User currentUser, Integer reviewID)
    {
        // A review that fails to load counts as not permitted, as does one whose content the user
        // cannot access.
        boolean permitted = true;

        Review review = currentUser.getEngine().loadEngineObjectById (Review.class, reviewID);
        if (review == null || !review.canAccessContent (currentUser))
            permitted = false;

        return permitted;
    }

    /**
     * @return true if the current user needs permissions processing done to
     * prevent them from seeing data they shouldn't be able to.
     */
    boolean isPermsProcessingRequired (User user)
    {
        // Both the overridable hook and the system-wide report access setting must ask for
        // permission processing.
        return permsProcessing()
            && getEngine().getSystemGlobals().getShowReportsAccess().doPermsProcessing (user);
    }

    private void addReviewIDSecret (AbstractDynReport dynReport)
    {
        // The secret column is chosen by subclass type; for any other subclass no column is added.
        if (this instanceof ReportReviewList)
        {
            dynReport.addColumn (ReviewDbColumnSingletons.REVIEW_ID_SECRET);
        }
        else if (this instanceof ReportDefectList)
        {
            dynReport.addColumn (DefectDbColumnSingletons.DEFECT_REVIEW_ID_SECRET);
        }
    }

    /**
     * Hook that subclasses can override to switch off per-row permission processing.
     */
    protected boolean permsProcessing()
    {
        return true;
    }

    private void logReportRanByUser (User user)
    {
        // Logged once for each run that executes a query: HTML without prompt, printable and CSV.
        LOG.info ("User " + user.getLogin() + " ran the report '" + getReportTitle() + "'");
    }

    protected static boolean advancedReports()
    {
        // Advanced report features (the SQL view) are tied to the product's metrics-collection
        // feature.
        return Product.getFeatures().collectsMetrics();
    }

}
