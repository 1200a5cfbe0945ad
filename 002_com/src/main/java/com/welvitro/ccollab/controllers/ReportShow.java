/*
 * Shows a saved report template as paged HTML. doInit loads the template named by the reportid
 * request parameter and builds a filter form from the template's filters, prefilled from the
 * request. doPageLoad checks report access, then reuses a JasperPrint cached in the HTTP session
 * unless Update was clicked; otherwise it fills the report again and caches it. Cache entries are
 * keyed by report id and filter values, expire after one hour, and are held through a
 * SoftReference. print then exports a single page with JRHtmlExporter, framed by navigation and
 * export links, so it relies on jasperPrint and generationDate having been set by doPageLoad.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.ReportTemplate;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.DocumentType;
import com.welvitro.ccollab.report.IFilter;
import com.welvitro.ccollab.report.IReportExportFactory;
import com.welvitro.ccollab.report.ReportException;
import com.welvitro.ccollab.report.ReportExportManager;
import com.welvitro.ccollab.report.ReportFactory;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputHidden;
import com.welvitro.util.UtcDateUtils;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReportShow extends ReviewPageController {
    private static final String PARAMETER_REPORTID = "reportid";
    /**
     * 1000 × 60 × 60 = 3,600,000 ms.
     */
    private static final long CACHE_EXPIRATION = 1000L * 60 * 60; // 1 hour
    private static Log log = LogFactory.getLog(ReportShow.class);
    /**
     * Loaded lazily by loadReportTemplate. It stays null when the reportid parameter does not
     * parse, and callers check for null before using it.
     */
    private ReportTemplate reportTemplate;
    private final ReportFactory reportFactory = new ReportFactory();
    private Form filterForm;
    /**
     * Both are set together from a cache entry in doPageLoad. When no report was produced they
     * stay null, and print then writes no report body.
     */
    private JasperPrint jasperPrint;
    private Date generationDate;

    public ReportShow() {
    }


    public String getPageTitle() {
        // loadReportTemplate returns at once once the template is loaded, so calling it here, in
        // doInit and in print costs at most one load.
        loadReportTemplate();
        if (reportTemplate != null) {
            return reportTemplate.getTitle();
        } else {
            return "Error loading report.";
        }
    }

    public DocumentType getDocumentType() {
        return DocumentType.XHTML_TRANSITIONAL;
    }

    public String getHelpContextToken() {
        return "ws-report";
    }

    public boolean isEnabled() {
        return Product.getFeatures().supportsReports();
    }

    public void doInit() throws CollabException {
        super.doInit();

        filterForm = new Form();
        filterForm.setName("filter");
        filterForm.setSubmitTitle("Update");
        addForm(filterForm);
        loadReportTemplate();
        if (reportTemplate == null) {
            return;
        }

        List<IFilter> filters = reportFactory.getReportFilters(reportTemplate, userCurrent.getTimeZone());
        for (IFilter filter : filters) {
            IFormInput filterInput = filter.getFormInput();
            // A value in the request overrides the filter's default, so submitted filter values
            // survive the page being rebuilt on the next request.
            if (getRequest().getParameter(filterInput.getName()) != null) {
                filterInput.setDefaultValue(getRequest().getParameter(filterInput.getName()));
            }
            filterForm.addInput(filterInput);
        }

        // The hidden reportid travels with every submission of the filter form and into its query
        // string, so later requests still know which report to load.
        InputHidden reportIdInput = new InputHidden(PARAMETER_REPORTID, reportTemplate.getId().toString());
        filterForm.addInput(reportIdInput);
    }

    public Controller doPageLoad(boolean fillFormSuccessful) throws CollabException {
        Controller redirect = super.doPageLoad(fillFormSuccessful);
        if (redirect != null) {
            return redirect;
        }
        if (fillFormSuccessful && reportTemplate != null) {
            // The access check comes before any report is filled or read from the cache, so a
            // refused user gets neither.
            if (!getEngine().getSystemGlobals().getShowReportsAccess().hasAccess(userCurrent)) {
                appendError("You do not have permission to view reports");
                return null;
            }

            // Registering the filter form and the page index as page state carries them into links
            // that point back to this page.
            registerPageStateForm(filterForm);

            String pageindex = getRequest().getParameter("pageindex");
            if (pageindex != null) {
                registerPageState("pageindex", pageindex);
            }

            boolean useCached = true;

            // Only a real click on Update, where the form was submitted and buttonSubmit is
            // present, forces a new fill. The paging links set the formSubmitted flag but not
            // buttonSubmit, so paging reuses the cached print.
            if (filterForm.wasSubmitted() && getRequest().getParameter("buttonSubmit") != null) {
                useCached = false;
            }
            if (useCached) {
                CachedReport cached = getCachedJasperPrint(getRequest());
                if (cached != null) {
                    jasperPrint = cached.jasperPrint;
                    generationDate = cached.createdDate;
                }
            }
            // Reached on a forced refresh, a cache miss or an expired entry; the fresh result is
            // stored in the session for later requests.
            if (jasperPrint == null) {
                try {
                    CachedReport cached = cacheJasperPrint(engine, getRequest());
                    if (cached != null) {
                        jasperPrint = cached.jasperPrint;
                        generationDate = cached.createdDate;
                    }
                } catch (ReportException re) {
                    log.error("unable to create jasper print object", re);
                    throw new CollabException(re);
                }
            }
        }
        return null;
    }

    /**
     * Follows session attribute, soft reference, map and key in that order. Any link may be
     * missing, and the soft reference may have been cleared by the garbage collector. An expired
     * entry is removed when it is found, and null is returned.
     */
    private CachedReport getCachedJasperPrint(HttpServletRequest request) {
        SoftReference<Map<String, CachedReport>> cache = getReportCacheFromSession(getRequest().getSession());
        if (cache != null) {
            Map<String, CachedReport> reportCache = cache.get();
            if (reportCache != null) {
                String key = getReportKey(getRequest());
                if (key != null && reportCache.containsKey(key)) {
                    CachedReport cachedReport = reportCache.get(key);
                    if (cachedReport.isValid()) {
                        return cachedReport;
                    } else {
                        reportCache.remove(key);
                    }
                }
            }
        }
        return null;
    }

    private CachedReport cacheJasperPrint(Engine engine, HttpServletRequest request) throws ReportException {
        CachedReport cached = null;
        // The whole request parameter map is passed as report parameters, so filter values reach
        // the query under their parameter names.
        JasperPrint report = reportFactory.populateReport(engine, getReportId(), request.getParameterMap(), true, userCurrent);
        if (report != null) {
            Map<String, CachedReport> reportCache = null;
            SoftReference<Map<String, CachedReport>> cache = getReportCacheFromSession(getRequest().getSession());
            if (cache != null) {
                reportCache = cache.get();
            }
            // The map is created again when the session had none or the garbage collector had
            // cleared it.
            if (reportCache == null) {
                reportCache = new HashMap<String, CachedReport>();
            }
            String key = getReportKey(request);
            cached = new CachedReport(report);
            reportCache.put(key, cached);
            // The map is wrapped in a new SoftReference and stored under the same "CachedReports"
            // name that getReportCacheFromSession reads.
            request.getSession().setAttribute("CachedReports", new SoftReference<Map<String, CachedReport>>(reportCache));
        }

        return cached;
    }

    /**
     * Builds a key from the report id and each filter's name and value, taking the request value
     * if present and the filter default otherwise. For example, report 7 with author=bob submitted
     * and status at its default "open" gives "7::author::bob::status::open::". Returns null if the
     * filters cannot be loaded.
     */
    private String getReportKey(HttpServletRequest request) {
        try {
            int reportId = getReportId();
            StringBuilder key = new StringBuilder("" + reportId + "::");
            List<IFilter> reportFilters = reportFactory.getReportFilters(getEngine(), reportId, userCurrent.getTimeZone());
            for (IFilter filter : reportFilters) {
                key.append(filter.getParameterName()).append("::");
                String value = request.getParameter(filter.getParameterName());
                if (value != null) {
                    key.append(value).append("::");
                } else {
                    key.append(filter.getDefaultValue()).append("::");
                }
            }
            return key.toString();
        } catch (ReportException e) {
            return null;
        }
    }

    public void print(HtmlWriter out) throws IOException, CollabException {
        CommonHtml.printTutorialBoxStart(out, false);
        out.println("Report data is cached for paging and faster access.  To update the data, click the Update button below.  Refresh " +
                "will not necessarily update the data.<br/>" +
                "This report was generated at " + getCurrentUser().getFormattedDateTime(generationDate));
        CommonHtml.printTutorialBoxEnd(out);

        loadReportTemplate();

        out.print("<div class=\"report\">");

        // The filter form is printed only when it has inputs.
        if (filterForm.getInputs(false).size() > 0) {
            filterForm.printAsLongForm(this, out);
        }

        out.print("<br/>");

        try {
            if (reportTemplate == null) {
                return;
            }

            if (jasperPrint != null) {

                JRHtmlExporter exporter = new JRHtmlExporter();

                // The page index defaults to 0 when the parameter is missing or not a number, and
                // is then clamped into the range 0 to lastPageIndex. For example, with 10 pages a
                // pageindex of 15 becomes 9.
                int pageIndex = 0;
                int lastPageIndex = 0;
                if (jasperPrint.getPages() != null) {
                    lastPageIndex = jasperPrint.getPages().size() - 1;
                }
                String pageStr = getRequest().getParameter("pageindex");
                try {
                    pageIndex = Integer.parseInt(pageStr);
                } catch (Exception ignore) {
                }
                if (pageIndex < 0)
                    pageIndex = 0;
                if (pageIndex > lastPageIndex)
                    pageIndex = lastPageIndex;

                StringBuffer sbuffer = new StringBuffer();

                exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
                // Exporting to a string buffer rather than to the writer lets navigation and
                // export links be printed both before and after the report body.
                exporter.setParameter(JRExporterParameter.OUTPUT_STRING_BUFFER, sbuffer);
                exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI, "/collabserver/jrimage?image=");
                exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);
                // PAGE_INDEX limits the export to the one selected page.
                exporter.setParameter(JRExporterParameter.PAGE_INDEX, pageIndex);
                // Empty header, between-pages and footer HTML keep the exported fragment nested
                // inside this page's report div.
                exporter.setParameter(JRHtmlExporterParameter.HTML_HEADER, "");
                exporter.setParameter(JRHtmlExporterParameter.BETWEEN_PAGES_HTML, "");
                exporter.setParameter(JRHtmlExporterParameter.HTML_FOOTER, "");

                exporter.exportReport();

                printNavigation(out, pageIndex, lastPageIndex);
                printExportLinks(out, getReportId());

                out.print(sbuffer.toString());
                printNavigation(out, pageIndex, lastPageIndex);
                printExportLinks(out, getReportId());
            }
        } catch (JRException jre) {
            log.error("Jasper Reports error encountered generating report.", jre);
        } finally {
            out.print("</div>");
        }
    }

    /**
     * Formats are sorted by their keys so the links always appear in the same order. Each link
     * carries the report id, the format and the filter form's current query string, so an export
     * uses the same filters as the page on screen.
     */
    private void printExportLinks(HtmlWriter out, int id) throws IOException {
        out.print("<br/>Export to: ");
        String[] reportFormats = ReportExportManager.getExportFormats();
        Arrays.sort(reportFormats);

        for (int i = 0; i < reportFormats.length; i++) {
            String format = reportFormats[i];
            IReportExportFactory factory = ReportExportManager.getFactory(format);
            out.print("<a href=\"report?" + PARAMETER_REPORTID + "=" + id + "&amp;format=" + format + "&amp;" + filterForm.getQueryString() + "\">" + factory.getName() + "</a> ");
        }
    }

    /**
     * Each of First, Prev, Next and Last is a link only when that move is possible. Links set the
     * form-submitted flag so the filters are read back, but not buttonSubmit, so the cached print
     * is reused. For example, with pageIndex 0 and lastPageIndex 4, First and Prev are plain text,
     * Next goes to 1, Last goes to 4, and the line reads "Showing Page 1 of 5".
     */
    private void printNavigation(HtmlWriter out, int pageIndex, int lastPageIndex) throws IOException {
        if (pageIndex != 0) {
            HashMap<String, String> overrides = new HashMap<String, String>();
            overrides.put("formSubmitted" + filterForm.getName(), "1");
            overrides.put("pageindex", Integer.toString(0));
            String url = getUrlToSelf(overrides);
            out.print("<a href=\"" + url + "\">");
        }
        out.printEncodedHtml("<< First");
        if (pageIndex != 0) {
            out.print("</a>");
        }
        out.print("&nbsp; ");

        if (pageIndex > 0) {
            HashMap<String, String> overrides = new HashMap<String, String>();
            overrides.put("formSubmitted" + filterForm.getName(), "1");
            overrides.put("pageindex", Integer.toString(pageIndex - 1));
            String url = getUrlToSelf(overrides);
            out.print("<a href=\"" + url + "\">");
        }
        out.printEncodedHtml("< Prev");
        if (pageIndex > 0) {
            out.print("</a>");
        }
        out.print("&nbsp; ");

        if (pageIndex < lastPageIndex) {
            HashMap<String, String> overrides = new HashMap<String, String>();
            overrides.put("formSubmitted" + filterForm.getName(), "1");
            overrides.put("pageindex", Integer.toString(pageIndex + 1));
            String url = getUrlToSelf(overrides);
            out.print("<a href=\"" + url + "\">");
        }
        out.printEncodedHtml("Next >");
        if (pageIndex < lastPageIndex) {
            out.print("</a>");
        }
        out.print("&nbsp; ");

        if (pageIndex < lastPageIndex) {
            HashMap<String, String> overrides = new HashMap<String, String>();
            overrides.put("formSubmitted" + filterForm.getName(), "1");
            overrides.put("pageindex", Integer.toString(lastPageIndex));
            String url = getUrlToSelf(overrides);
            out.print("<a href=\"" + url + "\">");
        }
        out.printEncodedHtml("Last >>");
        if (pageIndex < lastPageIndex) {
            out.print("</a>");
        }
        out.print("<br/>Showing Page " + (pageIndex + 1) + " of " + (lastPageIndex + 1) + "<br/>");
    }

    /**
     * Loads only once per controller. A reportid of -1 means parsing failed and nothing is loaded;
     * otherwise the id is also registered as page state.
     */
    private void loadReportTemplate() {
        if (reportTemplate == null) {
            int reportId = getReportId();
            if (reportId == -1) {
                return;
            }

            registerPageStateInteger(PARAMETER_REPORTID, reportId);
            reportTemplate = engine.loadEngineObjectById(ReportTemplate.class, reportId);
        }
    }

    /**
     * A missing parameter makes parseInt throw NumberFormatException as well, so both missing and
     * non-numeric ids give -1 with an error message.
     */
    private int getReportId() {
        String reportIdParameter = getRequest().getParameter(PARAMETER_REPORTID);
        int reportId = -1;
        try {
            reportId = Integer.parseInt(reportIdParameter);
        } catch (NumberFormatException nfe) {
            appendError("Report could not be loaded because the report ID was invalid.");
        }
        return reportId;
    }

    /**
     * A cached report is valid while its age, measured in UTC milliseconds, is no more than
     * CACHE_EXPIRATION. An age of 3,600,000 passes and 3,600,001 fails.
     */
    private static class CachedReport {
        Date createdDate;
        JasperPrint jasperPrint;

        CachedReport(JasperPrint print) {
            this.jasperPrint = print;
            this.createdDate = UtcDateUtils.UTC();
        }

        boolean isValid() {
            Date now = UtcDateUtils.UTC();
            long age = now.getTime() - createdDate.getTime();
            return age <= CACHE_EXPIRATION;
        }
    }

    private SoftReference<Map<String, CachedReport>> getReportCacheFromSession(HttpSession session) {
        // An unchecked cast that assumes only cacheJasperPrint writes the "CachedReports"
        // attribute.
        return (SoftReference<Map<String, CachedReport>>) session.getAttribute("CachedReports");
    }

}
