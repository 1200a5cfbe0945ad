/*
 * Smaller feature set built straight on the all-enabled base. It turns off access and upload
 * restrictions, groups, custom fields, workflows, triggers, external authentication, document and
 * URL review, deadlines, metrics and several other features. It also narrows the choices to six
 * SCM tokens and two database kinds. Flags it does not override, such as SMTP, licensing,
 * archiving and the public URL, stay enabled from the base class. Its sidebar text advertises the
 * enterprise set by appending a fixed HTML list to that set's name.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.IFeatures;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FeatureSetProfessional extends FeatureSetEverything
{
    /**
     * Fixed HTML bullet list for the sidebar; its entries are plain text and are not derived from
     * the flags below.
     */
    static final String HTML_LIST_FEATURES_MISSING_FROM_ENTERPRISE;

    /**
     * Static initializers run in text order, so this block fills the list before SINGLETON below
     * is constructed.
     */
    static
    {
        final StringBuilder list = new StringBuilder();
        list.append("<ul class=\"WizardSidebarNote\">");
        list.append("<li>user groups with access control</li>");
        list.append("<li>reviewing documents other than text</li>");
        list.append("<li>reviewing URLs</li>");
        list.append("<li>multiple configurable workflows</li>");
        list.append("<li>arbitrary review and defect custom fields</li>");
        list.append("<li>per user custom field</li>");
        list.append("<li>LDAP/ActiveDirectory</li>");
        list.append("<li>metrics e.g. time-in-review and LOC</li>");
        list.append("<li>server-side triggers</li>");
        list.append("<li>customizable notifications</li>");

        // The second group of bullets lists SCM integrations rather than features.
        list.append("<li>AccuRev Integration</li>");
        list.append("<li>ClearCase Integration</li>");
        list.append("<li>CMVC Integration</li>");
        list.append("<li>MKS Integration</li>");
        list.append("<li>StarTeam Integration</li>");
        list.append("<li>Surround SCM Integration</li>");
        list.append("<li>Team Foundation Server Integration</li>");
        list.append("<li>Visual Source Safe Integration</li>");
        list.append("</ul>");
        HTML_LIST_FEATURES_MISSING_FROM_ENTERPRISE = list.toString();
    }

    /**
     * Created before PRO_SCM_TOKENS and PRO_DATABASE_TOKENS are assigned. This works because the
     * constructor reads neither, and the getters read them only when called.
     */
    public final static IFeatures SINGLETON = new FeatureSetProfessional();

    /**
     * Fixed literals, not tokens read from the SCM registry as in the base class. The list is
     * unmodifiable because getSupportedScmTokens returns this instance itself.
     */
    private static final List<String> PRO_SCM_TOKENS = Collections.unmodifiableList(Arrays.asList( //
            "cvs", //
            "git", //
            "mercurial", //
            "perforce", //
            "subversion", //
            "vault"));

    /**
     * Two of the base class's four database kinds.
     */
    private static final List<String> PRO_DATABASE_TOKENS = Collections.unmodifiableList(Arrays.asList( //
            DatabaseManager.DB_HYPERSONIC.getDbName(), //
            DatabaseManager.DB_MYSQL.getDbName()));

    public FeatureSetProfessional()
    {
        super();
    }

    public String getToken()
    {
        return "professional";
    }

    public String getName()
    {
        return "Code Reviewer";
    }

    /**
     * Each false override from here on removes one feature the base class enables; flags not
     * overridden keep returning true.
     */
    public boolean canRestrictAccessToReviewContent()
    {
        return false;
    }

    public boolean canRestrictUploadToReviewContent()
    {
        return false;
    }

    public boolean canRestrictAccessToSystemDump()
    {
        return false;
    }

    public boolean supportsCombinedChangelistView()
    {
        return false;
    }

    public boolean supportsSystemWideMessage()
    {
        return false;
    }

    public boolean supportsAttachUrl()
    {
        return false;
    }

    public boolean supportsCustomizableNotifications()
    {
        return false;
    }

    public boolean supportsExternalAuthentication()
    {
        return false;
    }

    public boolean supportsMultipleWorkflows()
    {
        return false;
    }

    public boolean supportsServerSideTriggers()
    {
        return false;
    }

    public boolean supportsExternalLinks()
    {
        return false;
    }

    public boolean supportsEnterpriseOrganization()
    {
        return false;
    }

    public boolean supportsGroups()
    {
        return false;
    }

    public boolean supportsReviewCustomFields()
    {
        return false;
    }

    public boolean supportsParticipantCustomFields()
    {
        return false;
    }

    public boolean supportsDefectCustomFields()
    {
        return false;
    }

    public boolean supportsReviewDeadlines()
    {
        return false;
    }

    public boolean supportsDocumentReview()
    {
        return false;
    }

    public List<String> getSupportedScmTokens()
    {
        return PRO_SCM_TOKENS;
    }

    public List<String> getSupportedDatabaseTokens()
    {
        return PRO_DATABASE_TOKENS;
    }

    @Override
    public boolean collectsMetrics()
    {
        return false;
    }

    /**
     * Plain label followed directly by the HTML list. Reading the enterprise name also initializes
     * that class if it has not been loaded yet.
     */
    public String getHtmlUnderAdminWizardSidebar()
    {
        return ("Additional features in " + FeatureSetEnterprise.SINGLETON.getName() + " include:") + HTML_LIST_FEATURES_MISSING_FROM_ENTERPRISE;
    }
}
