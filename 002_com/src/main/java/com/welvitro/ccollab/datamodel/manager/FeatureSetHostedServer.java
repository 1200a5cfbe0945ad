/*
 * Enterprise feature set for a server hosted on the customer's behalf. It keeps the enterprise
 * capabilities but turns off changing the public URL, server-side triggers, restricting review
 * content, disabling the public create-user form, SMTP and licensing configuration, and file
 * archiving. It also replaces the sidebar text and clears the create-user subtext.
 * FeatureSetDemoServer builds on this set and inherits all of these flags.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.datamodel.IFeatures;

public class FeatureSetHostedServer extends FeatureSetEnterprise {
	public static final IFeatures SINGLETON = new FeatureSetHostedServer();

	/**
	 * Static fields are not overridden, so this class's sidebar method always uses this list. The
	 * demo subclass declares its own list and also overrides the method that uses it.
	 */
	static final String HTML_LIST_FEATURES_MISSING_FROM_ENTERPRISE = "" +
			"<ul class=\"WizardSidebarNote\">" +
			"<li>LDAP/ActiveDirectory</li>" +
			"<li>server-side triggers</li>" +
			"</ul>";

	@Override
	public String getToken() {
		return "hosted";
	}

	@Override
	public String getPrimaryName() {
		return "Collaborator Hosted Server";
	}

	@Override
	public String getSecondaryName() {
		return "";
	}

	/**
	 * The demo subclass replaces this abbreviation with "Demo".
	 */
	public String getAbbreviatedName() {
		return "Hosted";
	}

	@Override
	public boolean canChangePublicUrl() {
		return false;
	}

	@Override
	public boolean supportsServerSideTriggers() {
		return false;
	}

	@Override
	public boolean canRestrictAccessToReviewContent() {
		return false;
	}

	@Override
	public boolean canDisablePublicCreateUserForm() {
		return false;
	}

	@Override
	public boolean canConfigureSmtpServer() {
		return false;
	}

	@Override
	public boolean canConfigureLicensing() {
		return false;
	}

	@Override
	public boolean supportsFileArchiving() {
		return false;
	}

	@Override
	public String getHtmlUnderAdminWizardSidebar() {
		return "" +
				"<b>Some features are disabled</b>" +
				" because Example Corp is hosting this server for you." +
				"<br><br>" +
				"<b>" +
				"Many features are missing" +
				"</b>" +
				" in this version but are available in " +
				FeatureSetEnterprise.SINGLETON.getName() +
				" including: " +
				HTML_LIST_FEATURES_MISSING_FROM_ENTERPRISE +
				"<br>" +
				"We do this to make it easy to try out the software without getting bogged down in " +
				"administration.  We invite you to download and install the server if you want " +
				"to play with these additional features.";
	}

	@Override
	public String getCreateUserSubtext() {
		// Returns null in place of the base class's hint that the login should match the version
		// control login.
		return null;
	}
}
