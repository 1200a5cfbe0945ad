/*
 * Builds the administrator page that lists user-defined automatic links and lets an admin create,
 * edit or delete them. doInit reads the externalLinkId request parameter: -1 means a new link, an
 * unparsable value records an error and skips building the form, and any other value loads that
 * link. doAdminPageLoad turns the action parameter into an Action, saves a submitted edit form,
 * falls back to EDIT when form filling fails, and deletes the loaded link on DELETE. print renders
 * a tutorial and a table of all links, whose Edit and Delete URLs carry the id and action back to
 * this page. When the action is EDIT or NEW, print also renders the edit form.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.ExternalLink;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.Icon;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.ActionBase;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IAction;
import com.welvitro.html.IHtmlObject;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputHidden;
import com.welvitro.html.form.InputRegex;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.InputUrl;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnAction;
import com.welvitro.html.table.DataColumnHtml;
import com.welvitro.html.table.DataTable;
import com.welvitro.text.NullTextDecorator;
import com.welvitro.util.NumberUtils;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Administration page that shows a list of all automatic link configurations.
 */
public class AdminAutomaticLinks extends AbstractAdminWizardPage
{
    /**
     * Constant names double as values of the action URL parameter, through name() when building
     * links and valueOf when parsing them, so renaming a constant changes those URLs.
     */
    enum Action {
        NEW,
        EDIT,
        DELETE,
        LIST
    }

    private static final Log LOG = LogFactory.getLog(AdminAutomaticLinks.class);

    /**
     * Marks a link that does not exist yet, both in the externalLinkId request parameter and in
     * the form's hidden input.
     */
    private static final int NEW_EXTERNAL_INTEGRATION_ID = -1;
    /**
     * The fallback value for parsing externalLinkId, so a parse failure can be told apart from the
     * legitimate -1 that means "new".
     */
    private static final int INVALID_EXTERNAL_INTEGRATION_ID = -99999;

    /**
     * Recomputed on every page load and read by print to decide whether the edit form is shown.
     */
    private Action action;
    /**
     * Remains null for a new link, or when no externalLinkId parameter was sent.
     */
    private ExternalLink externalLink;
    /**
     * Remains null when doInit returns early on an error, which is why later code checks it before
     * use.
     */
    private ExternalLinkEditForm externalLinkEditForm;

    public String getPageTitle() {
        return "Automatic Links";
    }

    public IconImage getIcon() {
        return IconImage.EXTERNAL_LINK;
    }

    public String getHelpContextToken() {
        return null;
    }

    protected boolean isFeatureSupported() {
        return Product.getFeatures().supportsExternalLinks();
    }

    public void doInit() {
        super.doInit();

        // With no externalLinkId parameter at all, the form is built for a new link.
        String externalLinkParam = getRequest().getParameter("externalLinkId");
        if (externalLinkParam != null) {
            // Example: "abc" parses to -99999 and is reported as an error; "-1" means a new link;
            // "12" loads the link with id 12.
            int externalLinkId = NumberUtils.parseInteger(externalLinkParam, INVALID_EXTERNAL_INTEGRATION_ID);
            if (externalLinkId == INVALID_EXTERNAL_INTEGRATION_ID) {
                appendError("Invalid Automatic Link specified.  Please use the links provided.");
                return;
            }
            if (externalLinkId != NEW_EXTERNAL_INTEGRATION_ID) {
                // Returns null when no link with that id exists, which is handled just below.
                externalLink = getEngine().loadEngineObjectById(ExternalLink.class, externalLinkId);
                if (externalLink == null) {
                    appendError("No Automatic Link with id " + externalLinkId );
                    return;
                }
            }
        }
        // Reached for a new link, for a successfully loaded link, and when no id was given.
        externalLinkEditForm = new ExternalLinkEditForm(getEngine(), externalLink);
        externalLinkEditForm.setName("externalLinkEditForm");
        addForm(externalLinkEditForm);
    }

    public Controller doAdminPageLoad(boolean fillFormSuccessful)
        throws CollabException
    {
        String actionString = getRequest().getParameter("action");
        // Enum.valueOf needs an exact, case-sensitive match, so "edit" is logged as a warning and
        // treated as LIST.
        if (StringUtils.isNotBlank(actionString)) {
            try {
                action = Action.valueOf(actionString);
            } catch (IllegalArgumentException e) {
                LOG.warn("Could not parse action '" + actionString + "'");
                action = Action.LIST;
            }
        } else {
            action = Action.LIST;
        }


        // When fillFormSuccessful is false, the action is forced to EDIT so the form is shown
        // again instead of the plain list.
        if (fillFormSuccessful) {
            if (externalLinkEditForm != null && externalLinkEditForm.wasSubmitted()) {
                if (externalLinkEditForm.validateInputs(this)) {
                    // Creates the link if it does not exist yet, copies every field onto it and
                    // saves.
                    externalLinkEditForm.updateExternalLink();
                } else {
                    action = Action.EDIT;
                }
            }
        } else {
            action = Action.EDIT;
        }

        // Deletion runs only when doInit loaded a link by id; a DELETE action without a valid id
        // does nothing.
        if (action == Action.DELETE && externalLink != null) {
            externalLink.delete();
        }

        return null;
    }

    @Override
    protected void print(Wizard wizard, HtmlWriter out)
        throws IOException, CollabException
    {
        out.println("<h2>Automatic Link Configuration</h2>");

        printTutorial(out);

        // All links are loaded on every print, and the list is shown whatever the action is.
        List<ExternalLink> externalLinks = getEngine().externalLinksGetAll();

        ExternalLinkList externalLinkList = new ExternalLinkList(getEngine(), getUrlToSelf(), externalLinks);
        externalLinkList.emit(out);

        // The form is shown only for EDIT or NEW, and only if doInit got far enough to build it.
        if((action == Action.EDIT || action == Action.NEW) && externalLinkEditForm != null) {
            String title = ((externalLink == null) ? "New" : "Edit") + " Automatic Link";
            CommonHtml.printTitleBoxStart(out, title);
            CommonHtml.printTitleBoxStartContent(out);
            externalLinkEditForm.printAsLongForm(this, out);
            CommonHtml.printTitleBoxEnd(out);
        }
    }

    private void printTutorial(HtmlWriter out) throws IOException {
        CommonHtml.printTutorialBoxStart(out, false);
        out.println(
            "<p>"+Product.current.getProductName()+" creates links in text that is typed by " +
            "users as review comments, custom fields, etc...  Several types of links are created automatically:</p>" +
                "<ul>" +
                "\t<li>URLs create links to that URL</li>" +
                "   <li>Names of files in the review create links that open that file in the diff viewer</li>" +
                "   <li>Line numbers (e.g. 'line 345') in a file comment create links to that line in the diff viewer</li>" +
                "</ul>" +
                "</p>" +
                "<p>This wizard allows you to integrate "+Product.current.getProductName() +" with " +
                "external systems by defining your own Automatic Links.  Each Automatic Link consists of a regular " +
                "expression pattern, URL format, and optionally a tooltip.  " +
                "When a match is found, "+Product.current.getProductName()+" creates a hyperlink around the " +
                "matching text.  The URL of the hyperlink and the tooltip are constructed by replacing references to " +
                "groups with the text selected by the corresponding capturing groups in the regular expression.</p>"
       );
        CommonHtml.printTutorialBoxEnd(out);
    }

    /**
     * Renders a titled box with a "New Automatic Link" toolbar entry and a table holding one row
     * per link.
     */
    private static class ExternalLinkList implements IHtmlObject
    {
        private final List<ExternalLink> externalLinks;
        private final String parentUrl;
        private Engine engine;

        public ExternalLinkList(Engine engine, String parentUrl, List<ExternalLink> externalLinks)
        {
            this.engine = engine;
            this.parentUrl = parentUrl;
            this.externalLinks = externalLinks;
        }

        public void emit(HtmlWriter output) throws IOException
        {
            CommonHtml.printTitleBoxStart(output, "Automatic Links");
            CommonHtml.printTitleBoxToolbarItem(
                output,
                null,
                IconImage.EXTERNAL_LINK_ADD,
                "New Automatic Link",
                "Create a new Automatic Link",
                parentUrl + "&action="+Action.NEW.name());
            CommonHtml.printTitleBoxStartContent(output);

            getDataTable().print(output, engine, NullTextDecorator.INSTANCE);

            CommonHtml.printTitleBoxEnd(output);
        }

        private DataTable getDataTable()
        {
            DataTable result = new DataTable();
            // Three columns, in this order: icon HTML, title, and action links; addRow below
            // supplies its values in the same order.
            result.addColumn(new DataColumnHtml());
            result.addColumn(new DataColumn("Title")).setLeftBorderStyleBit(1, false);
            result.addColumn(new DataColumnAction());

            // A null list produces a table with no rows instead of failing.
            if (externalLinks != null) {
                for (ExternalLink externalLink : externalLinks) {
                    // Each row's URL carries the link id, which doInit uses on the next request to
                    // load that link.
                    String externalLinkUrl = parentUrl + "&externalLinkId=" + externalLink.getId();
                    Icon typeIcon = new Icon(IconImage.EXTERNAL_LINK, CollabReusable.getContextPath()).setEncodedTitle("Automatic Link");

                    result.addRow(typeIcon.getHtml(),
                        externalLink.getTitle(),
                        new IAction[] {
                            new ActionBase("Edit", externalLinkUrl + "&action=" + Action.EDIT.name(), "Edit this automatic link"),
                            new ActionBase("Delete", externalLinkUrl + "&action=" + Action.DELETE.name(), "Delete this automatic link")
                        });
                }
            }
            return result;
        }
    }

    /**
     * Edit form for one link; an externalLink of null means the form creates a new link on save.
     */
    public static class ExternalLinkEditForm extends Form
    {
        ExternalLink externalLink;
        Engine engine;
        InputHidden externalLinkIdInput;
        InputText titleInput;
        InputRegex regexInput;
        InputBoolean caseSensitiveInput;
        InputUrl urlFormatInput;
        InputText tooltipInput;

        public ExternalLinkEditForm(Engine engine, ExternalLink externalLink)
        {
            this.engine = engine;
            this.externalLink = externalLink;

            // The hidden id sends -1 or the real id back with the post, so doInit can identify the
            // link again when the form is submitted.
            String externalLinkId = (externalLink == null) ? Integer.toString(NEW_EXTERNAL_INTEGRATION_ID) : externalLink.getId().toString();
            externalLinkIdInput = new InputHidden("externalLinkId", externalLinkId);
            addInput(externalLinkIdInput);

            titleInput = new InputText();
            titleInput.setTitle("Title");
            titleInput.setName("externalLinkTitle");
            titleInput.setValue((externalLink == null) ? "" : externalLink.getTitle());
            titleInput.setMinLength(1);
            titleInput.setEncodedHelpDoc("Human-readable title for this automatic link, used in configuration dialogs.");
            addInput(titleInput);

            regexInput = new InputRegex();
            regexInput.setTitle("Regular Expression");
            regexInput.setName("externalLinkRegex");
            regexInput.setValue((externalLink == null) ? "" : externalLink.getRegex());
            regexInput.setMinLength(1);
            // The pattern must have between 1 and 9 capturing groups, which the URL format and
            // tooltip reference as $groupNumber.
            regexInput.setMinGroups(1);
            regexInput.setMaxGroups(9);
            regexInput.setEncodedHelpDoc("<a href=\"http://java.sun.com/j2se/1.5.0/docs/api/java/util/regex/Pattern.html#sum\" target=_blank>Java-style</a> regular expression with at least one capturing group.<br>" +
                "Example: <b>case\\s*(\\d+)</b><br>" +
                "This would match a string like \"<code>Case 143</code>\" but not \"<code>500 cases</code>\".");
            addInput(regexInput);

            caseSensitiveInput = new InputBoolean("No", "Yes");
            caseSensitiveInput.setTitle("Case Sensitive");
            caseSensitiveInput.setName("externalLinkCaseSensitive");
            caseSensitiveInput.setValue((externalLink == null) ? false : externalLink.isCaseSensitive());
            caseSensitiveInput.setEncodedHelpDoc("Evaluate regular expression case-sensitively.");
            addInput(caseSensitiveInput);

            urlFormatInput = new InputUrl();
            urlFormatInput.setTitle("URL Format");
            urlFormatInput.setName("externalLinkUrlFormat");
            urlFormatInput.setValue((externalLink == null) ? "" : externalLink.getUrlFormat());
            urlFormatInput.setMinLength(1);
            urlFormatInput.setEncodedHelpDoc("URL to link to, with references to groups captured in the regular expression above, in the form <b>$groupNumber</b>.<br>" +
                "Example using FogBugz:<br><b>http://fogbugz.bugserver/?$1</b>");
            addInput(urlFormatInput);

            tooltipInput = new InputText();
            tooltipInput.setTitle("Tooltip");
            tooltipInput.setName("externalLinkTooltip");
            tooltipInput.setValue((externalLink == null) ? "" : externalLink.getTooltip());
            // A minimum length of 0 makes the tooltip optional.
            tooltipInput.setMinLength(0);
            tooltipInput.setEncodedHelpDoc("Optional tooltip for link, with references to groups captured in the regular expression above, in the form <b>$groupNumber</b>.<br>" +
                "Example:<br><b>Go to Case $1</b>");
            addInput(tooltipInput);
        }

        /**
         * Creation must come first so that updateGeneralFields has a non-null link to write to;
         * saveAll then persists the changes.
         */
        void updateExternalLink()
        {
            createExternalLinkIfNotExists();
            updateGeneralFields();
            engine.saveAll();
        }

        private boolean validateInputs(Controller controller)
        {
            return true;
        }

        private void createExternalLinkIfNotExists()
        {
            // A link is created only when none was loaded and the hidden id reads as new; an
            // unparsable hidden value also defaults to -1 and counts as new.
            if (externalLink == null &&
                NumberUtils.parseInteger(externalLinkIdInput.getValue(), NEW_EXTERNAL_INTEGRATION_ID) == NEW_EXTERNAL_INTEGRATION_ID)
            {
                // The new link starts with the form's values; updateGeneralFields then writes the
                // same values again.
                externalLink = engine.externalLinkCreate(titleInput.getValue(),
                    regexInput.getValue(),
                    caseSensitiveInput.getValueBoolean(),
                    urlFormatInput.getValue(),
                    tooltipInput.getValue());
            }
        }

        /**
         * Requires externalLink to be non-null, which updateExternalLink ensures by calling
         * createExternalLinkIfNotExists first.
         */
        private void updateGeneralFields()
        {
            externalLink.setTitle(titleInput.getValue());
            externalLink.setRegex(regexInput.getValue());
            externalLink.setCaseSensitive(caseSensitiveInput.getValueBoolean());
            externalLink.setUrlFormat(urlFormatInput.getValue());
            externalLink.setTooltip(tooltipInput.getValue());
        }
    }
}
