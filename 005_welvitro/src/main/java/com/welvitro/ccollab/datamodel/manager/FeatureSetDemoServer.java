/*
 * Feature set for a hosted demonstration server. It supplies a fixed token and display names, plus
 * admin-wizard sidebar HTML that says the menu appears only on demo servers and lists features
 * found in the enterprise set. SINGLETON is the shared instance.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.datamodel.IFeatures;

public class FeatureSetDemoServer extends FeatureSetHostedServer
{
    @Override
    public String getToken()
    {
        return "demo";
    }

    @Override
    public String getName()
    {
        return "Code Collaborator Demo Server";
    }

    @Override
    public String getAbbreviatedName()
    {
        return "Demo";
    }

    @Override
    public String getHtmlUnderAdminWizardSidebar()
    {
        // Built on each call from the enterprise set's current name and the HTML feature list, so
        // both must hold valid HTML text.
        return
                "<b>Normal users don't see this menu</b>, but you can because this is a demonstration server." +
                "<br><br>" +
                "Also, <b>many features are missing</b> in this version but are available in " +
                FeatureSetEnterprise.SINGLETON.getName() + " including: " +
                HTML_LIST_FEATURES_MISSING_FROM_ENTERPRISE +
                "<br>" +
                "We do this to make it easy to try out the software without getting bogged down in " +
                "administration.  We invite you to download and install the server if you want " +
                "to play with these additional features.";
    }

    /**
     * Created before HTML_LIST_FEATURES_MISSING_FROM_ENTERPRISE is declared, which is harmless
     * because that field is a compile-time constant inlined where it is used.
     */
    public static final IFeatures SINGLETON = new FeatureSetDemoServer();

    static final String HTML_LIST_FEATURES_MISSING_FROM_ENTERPRISE =
            "<ul class=\"WizardSidebarNote\">" +
                    "<li>multiple configurable workflows</li>" +
                    "<li>arbitrary review and defect custom fields</li>" +
                    "<li>LDAP/ActiveDirectory</li>" +
                    "<li>server-side triggers</li>" +
                    "</ul>";
}
