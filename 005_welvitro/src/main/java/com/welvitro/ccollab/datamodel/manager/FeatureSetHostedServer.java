/*
 * Feature set for a server run on the user's behalf. Built on the enterprise set, it switches off
 * settings that belong to whoever hosts it: public URL, SMTP, licensing, review-content access
 * limits, the create-user form switch, server-side triggers and file archiving. Its admin-wizard
 * sidebar explains the disabled features and lists extras of the enterprise set. It also replaces
 * the user-creation subtext with null.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.datamodel.IFeatures;

public class FeatureSetHostedServer extends FeatureSetEnterprise
{
    /**
     * Built during class initialization, before the static block below assigns the HTML list. The
     * constructor never reads that list; getHtmlUnderAdminWizardSidebar reads it only when called.
     */
    public final static IFeatures SINGLETON = new FeatureSetHostedServer();

    @Override
    public String getToken()
    {
        return "hosted";
    }

    @Override
    public String getName()
    {
        return "Code Collaborator Hosted Server";
    }

    public String getAbbreviatedName()
    {
        return "Hosted";
    }

    @Override
    public boolean canChangePublicUrl()
    {
        return false;
    }

    @Override
    public boolean supportsServerSideTriggers()
    {
        return false;
    }

    @Override
    public boolean canRestrictAccessToReviewContent()
    {
        return false;
    }

    @Override
    public boolean canDisablePublicCreateUserForm()
    {
        return false;
    }

    @Override
    public boolean canConfigureSmtpServer()
    {
        return false;
    }

    @Override
    public boolean canConfigureLicensing()
    {
        return false;
    }

    @Override
    public boolean supportsFileArchiving()
    {
        return false;
    }

    /**
     * Bulleted HTML list appended to the sidebar text, built once by the static block below.
     */
    static final String HTML_LIST_FEATURES_MISSING_FROM_ENTERPRISE;

    static
    {
        StringBuilder list = new StringBuilder();
        list.append("<ul class=\"WizardSidebarNote\">");
        list.append("<li>LDAP/ActiveDirectory</li>");
        list.append("<li>server-side triggers</li>");
        list.append("</ul>");
        HTML_LIST_FEATURES_MISSING_FROM_ENTERPRISE = list.toString();
    }

    @Override
    public String getHtmlUnderAdminWizardSidebar()
    {
        // The product name comes from the enterprise singleton, so renaming that set changes this
        // text too.
        return ("<b>Some features are disabled</b> because Example Vendor is hosting this server for you." + "<br><br>") +

        ("<b>Many features are missing</b> in this version but are available in " + FeatureSetEnterprise.SINGLETON.getName() + " including: " +
                HTML_LIST_FEATURES_MISSING_FROM_ENTERPRISE + "<br>" +
                "We do this to make it easy to try out the software without getting bogged down in "
                + "administration.  We invite you to download and install the server if you want "
                + "to play with these additional features.");
    }

    @Override
    public String getCreateUserSubtext()
    {
        // Replaces the inherited help text for the user-creation form with null.
        return null;
    }
}
