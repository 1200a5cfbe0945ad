/*
 * Drives a multi-step page whose steps are WizardPage children kept in an ordered list, with one
 * of them current; icon, scripts, document type, forms, help token and style are all taken from
 * that current page. doInit creates the pages on demand, picks the current step from the "step"
 * page-state value (falling back to the first page) and builds a prev/next form whose buttons
 * write the neighbouring step's name into pv_step. doPageLoad forwards the page context to every
 * step and wires an unsaved-changes flag into forms that can revert. print then draws a sidebar of
 * step links beside the current step's body, and emitPageSpecificHeaders adds the script that
 * reads that flag. Methods that delegate to the current page need currentPage set, which happens
 * only in doInit or setPageByName.
 */
package com.welvitro.ccollab.webframework;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.controllers.ReviewPageController;
import com.welvitro.ccollab.html.DocumentType;
import com.welvitro.ccollab.html.Icon;
import com.welvitro.ccollab.html.IconBG;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

public abstract class Wizard extends ReviewPageController
{

    /**
     * Subclasses fill the page list here; addPage is the only method shown that adds to it. It is
     * called only while the list is empty, so doInit and setPageByName can both call it without
     * duplicating pages.
     */
    protected abstract void createPages();

    /**
     * Hook for extra sidebar HTML, written by print just below the step list; it does nothing by
     * default.
     */
    protected void printSidebarUnderMenu(HtmlWriter out) throws IOException
    {
    }

    @Override
    public IconImage getIcon()
    {
        // Dereferences currentPage, so this must not run before a page has been selected.
        return currentPage.getIcon();
    }


    @Override
    public List<String> getScriptIncludes()
    {
        return currentPage.getScriptIncludes();
    }

    @Override
    public DocumentType getDocumentType()
    {
        return currentPage.getDocumentType();
    }

    @Override
    public List<Form> getForms()
    {
        return currentPage.getForms();
    }

    public void doInit()
    {
        super.doInit();
        // Pages are built lazily, on the first doInit or setPageByName call, whichever comes
        // first.
        if (pages.size() == 0)
            createPages();

        // A page already chosen, for example through setPageByName before doInit, is kept and the
        // request value is not consulted.
        if (currentPage == null)
        {
            // Registers "step" with an empty default and returns the request's value; the
            // prev/next buttons put a page name into pv_step, which is how the following request
            // selects its step.
            String requestedPage = registerPageState("step", "");

            // A blank value, or a name that matches no page, leaves currentPage null. For example,
            // step "Review" with no page of that name falls through to the first page.
            if (StringUtils.isNotBlank(requestedPage))
                setPageByName(requestedPage);

            // By default, go to the first page in the collection..
            if (currentPage == null)
                currentPage = pages.get(0);
        }

        // Neighbours come from the current index; either is null at the matching end of the list.
        WizardPage prevPage = getPreviousPage();
        WizardPage nextPage = getNextPage();

        nextPrevForm = new Form();
        nextPrevForm.setName("nextprev");

        prevButton = new InputButton();
        prevButton.setName("prev");
        prevButton.setTitle("<< Prev <<");
        // With three pages, current index 0 makes prev read-only, and current index 2 makes next
        // read-only.
        if (prevPage == null)
        {
            prevButton.setReadOnly(true);
        }
        else
        {
            // Writes the target step's name into the form before submission; the script returns a
            // truthy value, so the click is not cancelled.
            prevButton.setOnClick("this.form.pv_step.value='" + prevPage.getName() + "'; return 1;");
        }

        nextPrevForm.addInput(prevButton);

        nextButton = new InputButton();
        nextButton.setName("next");
        nextButton.setTitle(">> Next >>");
        if (nextPage == null)
        {
            nextButton.setReadOnly(true);
        }
        else
        {
            nextButton.setOnClick("this.form.pv_step.value='" + nextPage.getName() + "'; return 1;");
        }

        nextPrevForm.addInput(nextButton);

    }

    /**
     * Exact, case-sensitive name match; the first matching page wins, and no match leaves the
     * current page unchanged.
     */
    protected void setPageByName(String requestedPage)
    {
        // Find the page with the given name and set it as our current page.
        if (pages.size() == 0)
            createPages();

        for (WizardPage page : pages)
        {
            if (page.getName().equals(requestedPage))
            {
                currentPage = page;
                break;
            }
        }
    }

    @Override
    public Controller doPageLoad(boolean triedPagePost)
    {
        // A redirect from the base controller takes precedence over any wizard processing.
        Controller redirect = super.doPageLoad(triedPagePost);
        if (redirect != null)
            return redirect;

        // Now auto-forward page context to all pages...
        for (WizardPage page : pages)
        {
            Controller forwardRedirect = forwardPageContext(page);
            // A redirect to another wizard step is ignored so the wizard stays in place. Any other
            // controller is returned at once, and the remaining pages are skipped.
            if (forwardRedirect != null && !(forwardRedirect instanceof WizardPage))
                return forwardRedirect;

            // Configure any forms in this child wizard page so they prompt w/ 'wizardConfirmNavigate' variable...
            for (Form form : page.getForms())
            {
                // Only revertible forms are flagged: a change sets wizardConfirmNavigate, and
                // submitting clears it first so the beforeunload prompt in emitPageSpecificHeaders
                // does not fire on the form's own submit.
                if (form.hasRevert())
                {
                    form.appendOnChange("wizardConfirmNavigate = true;");
                    form.setOnSubmit("wizardConfirmNavigate = false;" + form.getOnSubmit());
                }
            }
        }

        return null;
    }

    public void print(HtmlWriter out) throws IOException
    {
        out.println("<table class=WizardPanel cellspacing=0 cellpadding=10>");

        out.println("<tr><td valign=top>");

        // Marks the first row actually printed, not pages.get(0), because Archive pages are
        // skipped.
        boolean isFirstRow = true;
        out.println("<table class=WizardStepTable cellspacing=0 cellpadding=0>");
        for (WizardPage page : pages)
        {
            // The title is compared case-insensitively, so any page titled "archive" in any case
            // is left out of the step list.
            if ("Archive".equalsIgnoreCase(page.getPageTitle()))
                continue;  // don't display archive stuff.  This is not a "regular page".

            boolean isCurrent = (currentPage == page);

            Icon icon = null;
            String rowCssClass = "WizardStep";

            // In a one-page wizard the only step gets the normal style and stays clickable.
            if (isCurrent && pages.size() > 1)
                rowCssClass = "WizardStepSelected";

            if (isFirstRow)
            {
                rowCssClass += " First";
                isFirstRow = false;
            }

            if (page.getIcon() != null)
                icon = new Icon(page.getIcon(), CollabReusable.getContextPath()).setBackground(IconBG.YELLOW);

            out.print("<tr><td nowrap class=\"" + rowCssClass + "\"");
            // The row click navigates to a non-current step, or to the sole step when there is
            // only one.
            if (!isCurrent || pages.size() <= 1)
                out.print(" onClick=\"" + HtmlWriter.quotedEncode("document.location='" + page.getUrlToSelf() + "';return false;") + "\"");
            out.print(">");

            if (!isCurrent)
                out.print("<a href=\"" + page.getUrlToSelf() + "\" name=\"stepLink\">");

            if (icon != null)
                out.print(icon);

            // Page titles are HTML-encoded before being written.
            out.print(ESAPI.encoder().encodeForHTML(page.getPageTitle()));

            if (!isCurrent)
                out.print("</a>");

            out.println("</td></tr>");
        }
        out.println("</table>");

        out.println("<br>");

        printSidebarUnderMenu(out);

        out.println("</td><td class=WizardContent width=\"100%\">");
        // The current step's own output fills the wide content cell beside the sidebar.
        currentPage.printPage(out);
        out.println("</td></tr></table>");
    }

    public void emitPageSpecificHeaders(HtmlWriter out) throws IOException
    {
        out.printJavaScriptStart();

        // A global flag set and cleared by the form handlers added in doPageLoad; while it is
        // true, leaving the page makes the browser show the returned warning.
        out.println("var wizardConfirmNavigate = false;");

        out.println("window.onbeforeunload = function() {");
        out.println("    if(wizardConfirmNavigate) {");
        out.println("        return \"All changes will be lost.\";");
        out.println("    }");
        out.println("};");

        out.printJavaScriptEnd();

        // Only the current page's headers are emitted.
        for (WizardPage page : pages)
        {
            boolean isCurrent = (currentPage == page);

            if (isCurrent)
                page.emitPageSpecificHeaders(out);
        }
    }

    /**
     * Writes the same key and value into every step's page state, so the value travels with a link
     * to any step.
     */
    public void setAllPageState(String key, String value)
    {
        for (WizardPage page : pages)
            page.overridePageState(key, value);
    }

    public boolean isCurrentPage(WizardPage page)
    {
        return page == currentPage;
    }

    public String getStyle()
    {
        // The wizard's own style comes first, followed by the current step's style.
        return super.getStyle() + currentPage.getStyle();
    }

    public String getHelpContextToken()
    {
        return currentPage.getHelpContextToken();
    }

    /**
     * Collects one entry per step whose cannot-advance message is non-null, inserting the message
     * into HTML as is and appending a [Fix] link to that step.
     */
    protected List<String> getPageProblems()
    {
        ArrayList<String> list = new ArrayList<String>();

        for (WizardPage page : pages)
        {
            String s = page.getEncodedCannotAdvanceMessage();
            if (s != null)
                list.add(s + " <b><a href=\"" + page.getUrlToSelf() + "\">[Fix]</a></b>");
        }

        return list;
    }

    /**
     * setWizard copies the wizard's state variables into the page at this moment, so state
     * registered on the wizard afterwards is not copied by this call.
     */
    protected void addPage(WizardPage page)
    {
        pages.add(page);
        page.setWizard(this);
    }

    protected void emitPageVariableForm(HtmlWriter out) throws IOException
    {
        // do nothing for now
    }

    private int getCurrentPageIndex()
    {
        // Returns -1 if currentPage is not in the list.
        return pages.indexOf(currentPage);
    }

    private WizardPage getPreviousPage()
    {
        if (getCurrentPageIndex() == 0)
            return null;
        else
            return pages.get(getCurrentPageIndex() - 1);
    }

    private WizardPage getNextPage()
    {
        // With three pages at index 2, 3 >= 3, so there is no next page.
        if ((getCurrentPageIndex() + 1) >= pages.size())
            return null;
        else
            return pages.get(getCurrentPageIndex() + 1);
    }

    /**
     * Step order here sets both the sidebar order and the prev/next sequence.
     */
    private ArrayList<WizardPage> pages = new ArrayList<WizardPage>();
    private WizardPage currentPage = null;
    /**
     * Rebuilt on every doInit call.
     */
    private Form nextPrevForm; // TODO move these down into subclasses
    private InputButton nextButton;
    private InputButton prevButton;
}
