/*
 * Enterprise feature set: it inherits every flag as enabled from the base set and adds its own
 * token, its own name and no admin-wizard sidebar HTML.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.datamodel.IFeatures;

public class FeatureSetEnterprise extends FeatureSetEverything
{
    /**
     * Shared instance, through which other sets read this set's name for their sidebar text.
     */
    public final static IFeatures SINGLETON = new FeatureSetEnterprise();

    public FeatureSetEnterprise()
    {
        super();
    }

    @Override
    public String getToken()
    {
        return "enterprise";
    }

    @Override
    public String getName()
    {
        return "Code Collaborator";
    }

    /**
     * @see com.welvitro.ccollab.datamodel.IFeatures#getHtmlUnderAdminWizardSidebar()
     */
    public String getHtmlUnderAdminWizardSidebar()
    {
        return null;
    }
}
