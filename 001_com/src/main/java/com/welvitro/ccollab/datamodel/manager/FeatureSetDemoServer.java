/*
 * Feature set for a demonstration server. It builds on FeatureSetHostedServer and changes only the
 * token, the names and the admin wizard sidebar text. The sidebar text names the enterprise set
 * through its getName and appends an HTML list of features.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.datamodel.IFeatures;

public class FeatureSetDemoServer extends FeatureSetHostedServer
{
	public static final IFeatures SINGLETON = new FeatureSetDemoServer();

	/**
	 * Package-private, so other classes in this package can use this HTML list as well.
	 */
	static final String HTML_LIST_FEATURES_MISSING_FROM_ENTERPRISE =
		"<ul class=\"WizardSidebarNote\">"
		+ "<li>multiple configurable workflows</li>"
		+ "<li>arbitrary review and defect custom fields</li>"
		+ "<li>LDAP/ActiveDirectory</li>"
		+ "<li>server-side triggers</li>"
		+ "</ul>";

	@Override
	public String getToken()
	{
		return "demo";
	}

	@Override
	public String getPrimaryName()
	{
		return "Collaborator Demo Server";
	}

	@Override
	public String getSecondaryName()
	{
		return "";
	}

	@Override
	public String getAbbreviatedName() {
		return "Demo";
	}

	@Override
	public String getHtmlUnderAdminWizardSidebar()
	{
		// The enterprise name comes from FeatureSetEverything.getName, which joins the primary and
		// secondary names; the leading space in the secondary name separates the two words.
		return "<b>Normal users don't see this menu</b>, but you can because this is a demonstration server." +
			"<br><br>Also, <b>many features are missing</b> in this version but are available in " + FeatureSetEnterprise.SINGLETON.getName() +
			" including: " + HTML_LIST_FEATURES_MISSING_FROM_ENTERPRISE +
			"<br>We do this to make it easy to try out the software without getting bogged down in " +
			"administration.  We invite you to download and install the server if you want " +
			"to play with these additional features.";
	}
}
