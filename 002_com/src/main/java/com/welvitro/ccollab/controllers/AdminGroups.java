/*
 * Admin wizard page that lists groups as an indented tree and lets users create or delete them.
 * getWhyNotEnabled and getWhyCanNotChange decide access: full administrators, group administrators
 * and, for viewing only, users on a demo-server feature set. doInit registers the creation form.
 * doAdminPageLoad then handles either a submitted creation form or a delete request carried in the
 * action and groupid query parameters, and print renders the page afterwards. Full administrators
 * see every group and the creation form, while group administrators see only the groups they
 * administer. Each row links to the EditGroup controller, back to this page for deletion, and to a
 * review report filtered by group.
 */
package com.welvitro.ccollab.controllers;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.manager.FeatureSetDemoServer;
import com.welvitro.ccollab.forms.NewGroupForm;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.GroupTypeIcon;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.html.TitleBox;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.ActionBase;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IAction;
import com.welvitro.html.IHtmlObject;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnAction;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataColumnHtml;
import com.welvitro.html.table.DataColumnHtmlObject;
import com.welvitro.html.table.DataTable;
import com.welvitro.util.NumberUtils;
import org.apache.commons.lang3.ObjectUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

public class AdminGroups extends AbstractAdminWizardPage
{
    @Override
    public String getPageTitle() {
        return "Groups";
    }

    @Override
    public IconImage getIcon() {
        return IconImage.GROUP;
    }

    @Override
    public String getHelpContextToken()
    {
        return "admin-groups";
    }

    @Override
    public String getWhyNotEnabled(User currentUser)
    {
        // A demo-server feature set lets any user open the page, but getWhyCanNotChange still
        // blocks changes there for anyone who is not a system administrator.
        if (!currentUser.isAdministrator() && !User.isGroupAdmin(currentUser) && !(Product.getFeatures() instanceof FeatureSetDemoServer))
        {
            return "You must be an administrator to access the Group admin screen.";
        }

        // This runs after the role test, so a user without rights gets the access message even
        // where groups are unsupported.
        if (!isFeatureSupported())
        {
            return getPageTitle() + " is not supported in " + Product.getFeatures().getName();
        }

        return null;
    }

    @Override
    protected boolean isFeatureSupported()
    {
        return Product.getFeatures().supportsGroups();
    }

    @Override
    protected String getWhyCanNotChange()
    {
        User currentUser = getCurrentUser();

        // The view checks run first, so any reason that hides the page also blocks changes.
        String whyNotEnabled = getWhyNotEnabled(currentUser);
        if (StringUtils.isNotBlank(whyNotEnabled))
        {
            return whyNotEnabled;
        }

        // System administrators skip the demo-server restriction. The returned message holds raw
        // HTML with a link to the product URL.
        if (!currentUser.isSystemAdministrator() && Product.getFeatures() instanceof FeatureSetDemoServer)
        {
            return "You cannot change server settings on this demonstration server.  If you'd like to customize " +
                "the server, you can download a free trial right now from <a href=\"" + Product.current.getProductUrl() + "\">" + Product.current.getProductUrl() + "</a>";
        }

        // This repeats the role test without the demo-server exemption that getWhyNotEnabled
        // grants.
        if (!(currentUser.isAdministrator() || User.isGroupAdmin(currentUser)))
        {
            return "You must be an administrator or group administrator to change group settings.";
        }

        return null;
    }

    @Override
    public void doInit() throws CollabException {
        super.doInit();

        // The form is registered with addForm so the page handles it along with its other forms.
        // The name newgroup identifies its submission.
        createGroupForm = new NewGroupForm("newgroup");
        createGroupForm.setAction("go");
        addForm(createGroupForm);
    }

    /**
     * These parameter names are shared by the delete links built in recursiveAddGroupRows and the
     * delete handling in doAdminPageLoad.
     */
    private static final String PAGE_PARAM_ACTION = "action";
    private static final String PAGE_PARAM_GROUPID = "groupid";
    private static final String PAGE_ACTION_DELETE = "delete";

    @Override
    protected Controller doAdminPageLoad(boolean fillFormSuccessful) throws CollabAdminChangeException
    {
        // Form creation takes priority: when the form was submitted, the delete branch below is
        // not checked in the same request.
        if (fillFormSuccessful && createGroupForm.wasSubmitted())
        {
            // Group administrators may view this page and delete groups, but only full
            // administrators create groups, matching print, which shows the form to them alone.
            if (!getCurrentUser().isAdministrator()) {
                appendError("Only (full) Administrators can create top-level groups");
                return null;
            }

            // doSubmit reports problems through the page's error list, so haveErrors decides the
            // outcome rather than a return value.
            createGroupForm.doSubmit(this);
            if (haveErrors())
            {
                formsRegenerate();
            }
            else
            {
                appendMessage("The group was saved successfully.");
                formsRegenerate(false);
            }
            return null;
        }

        String action = getRequest().getParameter(PAGE_PARAM_ACTION);
        if (PAGE_ACTION_DELETE.equals(action)) {
            // Change rights are checked before the group is loaded or deleted.
            assertCanChange();
            // An unparsable or missing groupid falls back to id 0, so the null check below also
            // covers ids that load nothing.
            GroupDescription group = engine.loadEngineObjectById(GroupDescription.class, NumberUtils.parseInteger(getRequest().getParameter(PAGE_PARAM_GROUPID), 0));
            if (group != null) {
                // The per-group rule is enforced again on the server, because the row's delete
                // link only shows the same reason in a client-side alert.
                String whyCanNot = group.getWhyCanNotDelete(getCurrentUser());
                if (whyCanNot != null) {
                    appendError(CollabReusable.getFormattedHtml("Cannot delete Group: \n" + whyCanNot));
                    return null;
                }
                group.delete();
                // The title is HTML-encoded because the message is rendered as markup.
                appendMessage("Group " + ESAPI.encoder().encodeForHTML(group.getTitle()) + " deleted.");
                return null;
            }
        }
        // An unknown action, or an id that loads no group, ends here with no message.
        return null;
    }

    public void print(Wizard wizard, HtmlWriter out) throws IOException, CollabException
    {
        out.println("<h2>Group Administration</h2>");

        if (getCurrentUser().isAdministrator())
        {
            CommonHtml.printTitleBoxStart(out, "Create New Group");
            CommonHtml.printTitleBoxStartContent(out);
            createGroupForm.printAsLongForm(this, out);
            CommonHtml.printTitleBoxEnd(out);
        }

        DataTable table = new DataTable();
        table.addColumn(new DataColumnAction());
        table.addColumn(new DataColumnHtmlObject());
        table.addColumn(new DataColumnHtml("Title").setLeftBorderStyleBit(1, false));
        table.addColumn(new DataColumnHtmlObject("Reviews").setAlignHoriz("center"));
        table.addColumn(new DataColumn("Associate with Reviews").setAlignHoriz("center"));
        table.addColumn(new DataColumn("Review Pool Participant").setAlignHoriz("center"));
        DataColumn disabled = new DataColumn("Disabled");
        disabled.setAlignHoriz("center");
        table.addColumn(disabled);
        table.addColumn(new DataColumnFormatted("Description"));

        Iterable<GroupDescription> groups;
        // Full administrators get every group; anyone else gets only the groups they administer.
        if (getCurrentUser().isAdministrator()) {
            groups = getEngine().groupsFind();
        } else {
            groups = getEngine().groupsByAdmin(getCurrentUser());
        }
        // groupsRelateParents links the fetched groups to their parents. toTree yields a map from
        // each parent to its child set, where the null key holds the top-level groups.
        Map<GroupDescription, Set<GroupDescription>> groupsTree = GroupDescription.toTree(
                getEngine().groupsRelateParents(Lists.newArrayList(groups)),
                true, true, null);

        // Only the roots are visited here; recursiveAddGroupRows walks down from each one, so
        // children appear right after their parent.
        for (GroupDescription group : groupsTree.get(null)) {
            recursiveAddGroupRows(table, group, groupsTree, 0);
        }

        TitleBox box = new TitleBox("Group List");
        box.printTitleBoxStart(out);
        printGroupListLegend(out);
        table.print(out, getEngine(), CollabReusable.getDefaultTextDecorator());
        box.printTitleBoxEnd(out);
    }

    /**
     * Adds one row for the group, then recurses into its children with an indent one level deeper.
     * A built-in group is skipped together with its whole subtree, because the return comes before
     * the child loop.
     */
    private void recursiveAddGroupRows(DataTable table, GroupDescription group, Map<GroupDescription, Set<GroupDescription>> groupsTree, int indent) {
        if (group.getType().isBuiltIn()) {
            return;
        }

        // One count query runs per row, filtered only by this group; the other criteria are null.
        int numReviews = this.engine.reviewsCount(null, null, null, null, null, group);
        IAction edit = new ActionBase("Edit", CollabReusable.getUrlToControllerRelative("EditGroup") + "&groupid=" + group.getId(), "Edit Group");
        Map<String, String> params = new HashMap<String, String>();
        params.put(PAGE_PARAM_ACTION, PAGE_ACTION_DELETE);
        params.put(PAGE_PARAM_GROUPID, group.getId().toString());
        String onClickDelete;
        String whyCanNotDelete = group.getWhyCanNotDelete(getCurrentUser());
        // When deletion is refused, the Delete link shows the reason in an alert and returns
        // false, so the link is not followed. The reason is JavaScript-encoded for the string
        // literal, then attribute-encoded for the onclick attribute.
        if (StringUtils.isNotBlank(whyCanNotDelete)) {
            onClickDelete = "alert('You can not delete this group: " + ESAPI.encoder().encodeForHTMLAttribute(ESAPI.encoder().encodeForJavaScript(whyCanNotDelete)) + "');return false;";
        } else {
            // The Java escape \\n becomes \n in the script, so the confirm dialog shows a line
            // break before the sync note.
            onClickDelete = "return confirm('Are you sure you want to delete this group?  This action can not be undone."
                    + (group.getType() == GroupDescription.GroupType.SYNC ? "\\nThis group was originally created by a sync process and it may be re-created the next time a sync runs." : "")
                    + "');";
        }
        // The link points back to this page with action=delete and the group id, which
        // doAdminPageLoad handles.
        IAction delete = new ActionBase("Delete", getUrlToSelf(params), "Delete this group", onClickDelete);

        String groupTitle = ESAPI.encoder().encodeForHTML(group.getTitle());
        if (indent > 0) {
            // Nesting is drawn with unstyled lists. For example, indent 2 wraps the title in two
            // ul elements around a single li.
            groupTitle = StringUtils.repeat("<ul style=\"list-style-type:none;\">", indent) + "<li>" + groupTitle + "</li>" + StringUtils.repeat("</ul>", indent);
        }
        // Two columns invert their flags: a reporting-only group shows No under Associate with
        // Reviews, and an inactive group shows Yes under Disabled.
        table.addRow(
                Arrays.<IAction>asList(edit, delete),
                new GroupTypeIcon(group),
                groupTitle,
                getNumReviewsLink(group, numReviews),
                group.isReportingOnly() ? "No" : "Yes",
                group.isReviewPool() ? "Yes" : "No",
                group.isActive() ? "No" : "Yes",
                group.getDescription());

        // A group that never appears as a parent key has no children, so its null lookup is
        // replaced by an empty set.
        for (GroupDescription childGroup : ObjectUtils.defaultIfNull(groupsTree.get(group), Collections.<GroupDescription>emptySet())) {
            recursiveAddGroupRows(table, childGroup, groupsTree, indent + 1);
        }
    }

    /**
     * Fixed query parameters for the review list report. Each link copies them, so this shared
     * unmodifiable map never changes.
     */
    private static final Map<String, String> REVIEWS_BY_GROUP_REPORT;

    static {
        Map<String, String> overrides = new HashMap<String, String>();
        overrides.put("page", "ReportReviewList");
        overrides.put("formSubmittedreportConfig", "1");
        overrides.put("data-format", "html");
        overrides.put("reviewIdVis", "y");
        overrides.put("reviewTitleVis", "y");
        overrides.put("groupTitleVis", "y");
        REVIEWS_BY_GROUP_REPORT = Collections.unmodifiableMap(overrides);
    }

    private IHtmlObject getNumReviewsLink(final GroupDescription group, final int numReviews) {
        return new IHtmlObject() {
            @Override
            public void emit(HtmlWriter output) throws IOException {
                // Zero or negative counts print as plain text with no link.
                if (numReviews <= 0) {
                    output.print(Integer.toString(numReviews));
                    return;
                }
                // The copy gets the group's own filter and title. For example, group 7 adds
                // groupFilter=7 and a title naming that group.
                Map<String, String> reviewsByGroupReport = new HashMap<String, String>(REVIEWS_BY_GROUP_REPORT);
                reviewsByGroupReport.put("groupFilter", group.getId().toString());
                reviewsByGroupReport.put("reportTitle", "Reviews associated with " + group.getTitle());
                output.print("<a href='");
                output.print(getUrlToSelf(reviewsByGroupReport));
                output.print("#data'>");
                output.print(Integer.toString(numReviews));
                output.print("</a>");
            }
        };
    }

    private void printGroupListLegend(HtmlWriter out) throws IOException
    {
    }

    /**
     * Set in doInit and read in doAdminPageLoad and print, so doInit must run before either of
     * them.
     */
    private NewGroupForm createGroupForm;
}
