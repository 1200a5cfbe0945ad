/*
 * Renders the admin System Status page in three parts: a support-contact box when the current
 * feature set receives support, two usage charts covering the last 120 days, and the output of a
 * SystemDump page. getWhyNotEnabled refuses access on demo-server feature sets and to
 * non-administrators. doAdminPageLoad always returns null, so loading the page never redirects or
 * changes anything.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.manager.FeatureSetDemoServer;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.html.TitleBox;
import com.welvitro.ccollab.report.chart.AbstractCollabChart;
import com.welvitro.ccollab.report.chart.ChartActiveUsers;
import com.welvitro.ccollab.report.chart.ChartPeakLoggedInByDay;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.HtmlWriter;
import com.welvitro.util.UtcDateUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class AdminStatus extends AbstractAdminWizardPage
{

    @Override
    public String getPageTitle() {

        return "System Status";
    }

    @Override
    public IconImage getIcon() {
        return IconImage.REPORTS;
    }

    @Override
    public String getHelpContextToken() {
        return "admin-status";
    }

    @Override
    public void doInit() throws CollabException {
        super.doInit();
    }

    @Override
    public String getWhyNotEnabled(User currentUser) {
        // The demo-server check comes first, so on that feature set even administrators see this
        // reason.
        if (Product.getFeatures() instanceof FeatureSetDemoServer)
            return "Admin Status page is not available on " + Product.getFeatures().getName();
        if (!currentUser.isAdministrator())
            return "Only Administrators can view the Admin Status page";

        // Null means the page is enabled for this user.
        return null;
    }

    @Override
    protected Controller doAdminPageLoad(boolean fillFormSuccessful) throws CollabAdminChangeException {
        return null;
    }

    @Override
    protected void print(Wizard wizard, HtmlWriter out) throws IOException, CollabException {
        printHeader(out);
        printCharts(out);
        printSystemInfo(out);
    }

    private void printHeader(HtmlWriter out) throws IOException {
        String COMPANY = Product.current.getCompanyNormalName();
        String SUPPORT_EMAIL = Product.current.getProductSupportEmail();
        String SUPPORT_PHONE = Product.current.getProductSupportPhone();

        out.println("<h2>System Status and Debugging Information</h2>");
        // The contact box is printed only when the current feature set receives support.
        if (Product.getFeatures().receivesSupport())
        {
            CommonHtml.printTutorialBoxStart(out, false);
            out.print("<p>");
            out.print(COMPANY + " customer support can be reached at <a href=\"mailto:" + SUPPORT_EMAIL + "\">" + SUPPORT_EMAIL + "</a> or at " + SUPPORT_PHONE + ".");
            out.println("</p>");
            CommonHtml.printTutorialBoxEnd(out);
        }

    }

    private void printSystemInfo(HtmlWriter out) throws IOException
    {
        // SystemDump gets this page's engine, request, response and session before printing, so it
        // renders inside this page as if it were its own page.
        SystemDump dumpPage = new SystemDump();
        dumpPage.setPageContext(getEngine(), getRequest(), getResponse(), getRequest().getSession());
        dumpPage.print(out);
    }

    private void printCharts(HtmlWriter out) throws IOException
    {
        // Both charts share one start date, so they cover the same period.
        Date earlyDateBoundary = getEarliestChartDate();
        List<AbstractCollabChart> charts = Arrays.asList(
                configureChart(new ChartPeakLoggedInByDay().setStartDate(earlyDateBoundary)),
                configureChart(new ChartActiveUsers().setStartDate(earlyDateBoundary))
        );

        TitleBox box = new TitleBox( "Graphs" );
        box.printTitleBoxStart( out );

        out.println("<center>");
        for (AbstractCollabChart chart : charts) {
            out.print(chart.getImgElementForChart());
            out.println("<br/><br/>");
        }
        out.println("</center>");

        box.printTitleBoxEnd( out );
    }

    private AbstractCollabChart configureChart(AbstractCollabChart chart)
    {
        // Each chart is drawn at 500 by 300 pixels with axis labels.
        chart.setChartHeightInPixels(300);
        chart.setChartWidthInPixels(500);
        chart.setHasAxisLabels(true);
        return chart;
    }
    private Date getEarliestChartDate()
    {
        // 24L makes the product long. 120 × 86,400,000 ms is 10,368,000,000 ms, which would
        // overflow an int.
        return UtcDateUtils.UTC(System.currentTimeMillis() - DAYS_TO_CHART * 24L * 60 * 60 * 1000);
    }

    private static final int DAYS_TO_CHART = 120;
}
