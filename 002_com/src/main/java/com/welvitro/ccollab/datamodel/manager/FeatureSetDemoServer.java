/*
 * Feature set for a demonstration server. It keeps every capability flag of the hosted-server set
 * unchanged and replaces only the token, the names and the admin wizard sidebar text. The sidebar
 * text takes the enterprise product name from FeatureSetEnterprise.SINGLETON and appends this
 * class's own list of features that enterprise has and this set lacks.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.datamodel.IFeatures;

public class FeatureSetDemoServer extends FeatureSetHostedServer {
	public static final IFeatures SINGLETON = new FeatureSetDemoServer();

	/**
	 * Hides the same-named static field of FeatureSetHostedServer; static fields are not
	 * overridden, so the sidebar method names this class explicitly to use this list.
	 */
	static final String HTML_LIST_FEATURES_MISSING_FROM_ENTERPRISE = "" +
			"<ul class=\"WizardSidebarNote\">" +
			"<li>multiple configurable workflows</li>" +
			"<li>arbitrary review and defect custom fields</li>" +
			"<li>LDAP/ActiveDirectory</li>" +
			"<li>server-side triggers</li>" +
			"</ul>";

	@Override
	public String getToken() {
		return "demo";
	}

	@Override
	public String getPrimaryName() {
		return "Collaborator Demo Server";
	}

	@Override
	public String getSecondaryName() {
		// With an empty secondary name, getName returns the primary name unchanged: "Collaborator
		// Demo Server".
		return "";
	}

	@Override
	public String getAbbreviatedName() {
		return "Demo";
	}

	@Override
	public String getHtmlUnderAdminWizardSidebar() {
		// The string is rebuilt on every call; the inserted name is "Collaborator" + "" from the
		// enterprise singleton.
		return "" +
				"<b>Normal users don't see this menu</b>" +
				", but you can because this is a demonstration server." +
				"<br><br>" +
				"Also, " +
				"<b>" +
				"many features are missing" +
				"</b>" +
				" in this version but are available in " +
				FeatureSetEnterprise.SINGLETON.getName() +
				" including: " +
				FeatureSetDemoServer.HTML_LIST_FEATURES_MISSING_FROM_ENTERPRISE +
				"<br>" +
				"We do this to make it easy to try out the software without getting bogged down in " +
				"administration.  We invite you to download and install the server if you want " +
				"to play with these additional features.";
	}
}
