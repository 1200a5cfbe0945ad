/*
 * Middle feature set. Like the free set, it turns off most enterprise capabilities, but it keeps
 * reports, offers four version control tokens and both the Hypersonic and MySQL databases, and
 * lets the community page be disabled while enabling it by default. Flags it does not override
 * keep the base value true, among them support, file archiving, stalled-review notifications and
 * Eclipse support. Because document review is off, the base class also reports spreadsheet review
 * and document diff as unsupported.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.IFeatures;
import com.welvitro.ccollab.datamodel.Product;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The "CodeReviewer Pro" feature set: a limited set of version control
 * systems and databases, with most enterprise features turned off.
 */
public class FeatureSetProfessional extends FeatureSetEverything {

	/**
	 * Same list as the free set minus the CVS, Mercurial and Perforce lines; Mercurial and
	 * Perforce are among this set's supported tokens.
	 */
	static final String HTML_LIST_FEATURES_MISSING_FROM_ENTERPRISE = "" +
			"<ul class=\"WizardSidebarNote\" style=\"color: black\">" +
			"<li>user groups with access control</li>" +
			"<li>review pools</li>" +
			"<li>reviewing documents other than text</li>" +
			"<li>reviewing URLs</li>" +
			"<li>multiple configurable workflows</li>" +
			"<li>arbitrary review and defect custom fields</li>" +
			"<li>per user custom field</li>" +
			"<li>LDAP/ActiveDirectory</li>" +
			"<li>metrics e.g. time-in-review and LOC</li>" +
			"<li>server-side triggers</li>" +
			"<li>customizable notifications</li>" +
			"<li>AccuRev Integration</li>" +
			"<li>Microsoft Team Foundation Server Integration</li>" +
			"<li>MKS Source Integrity Integration</li>" +
			"<li>Rational ClearCase Integration</li>" +
			"<li>Rational Synergy Integration</li>" +
			"<li>Rational Team Concert Integration</li>" +
			"</ul>";

	/**
	 * SINGLETON is created before PRO_SCM_TOKENS and PRO_DATABASE_TOKENS are assigned. The
	 * implicit constructor reads neither field, and the getters read them only when they are
	 * called.
	 */
	public static final IFeatures SINGLETON = new FeatureSetProfessional();

	/**
	 * Literal tokens in alphabetical order. Unlike the base class list, they are not read from
	 * ScmUtils.SCMS.
	 */
	private static final List<String> PRO_SCM_TOKENS = Collections.unmodifiableList(Arrays.asList(
			"git",
			"mercurial",
			"perforce",
			"subversion"
																																));
	private static final List<String> PRO_DATABASE_TOKENS = Collections.unmodifiableList(Arrays.asList(
			DatabaseManager.DB_HYPERSONIC.getDbName(),
			DatabaseManager.DB_MYSQL.getDbName()
																																			));

	@Override
	public String getToken() {
		return "professional";
	}

	@Override
	public String getPrimaryName() {
		return "CodeReviewer";
	}

	@Override
	public String getSecondaryName() {
		// The leading space makes getName return "CodeReviewer Pro" and getStyleName return
		// "codereviewerpro".
		return " Pro";
	}

	@Override
	public String getFavoritesIconPath() {
		return "i/crp.ico";
	}

	@Override
	public String getCommunityPageURL(int versionMajor, int versionMinor) {
		// For example, 7 and 2 give "7.2/pro/sp/index.html" after the host.
		return "community.example/embed/" +
				versionMajor + "." + versionMinor + "/pro/sp/index.html";
	}

	@Override
	public String getDefaultCommunityPageURL() {
		// Appends the product build as the query string, e.g. build 1234 gives
		// "sp-cr-offline-pro.html?1234".
		return "sp-cr-offline-pro.html?" + Product.current.getProductBuild();
	}

	@Override
	public boolean canDisableCommunityPage() {
		return true;
	}

	@Override
	public boolean isCommunityPageEnabled() {
		return true;
	}

	@Override
	public boolean canRestrictAccessToReviewContent() {
		return false;
	}

	@Override
	public boolean canRestrictUploadToReviewContent() {
		return false;
	}

	@Override
	public boolean canRestrictAccessToSystemDump() {
		return false;
	}

	@Override
	public boolean supportsSystemWideMessage() {
		return false;
	}

	@Override
	public boolean supportsAttachUrl() {
		return false;
	}

	@Override
	public boolean supportsCustomizableNotifications() {
		return false;
	}

	@Override
	public boolean supportsExternalAuthentication() {
		return false;
	}

	@Override
	public boolean supportsMultipleWorkflows() {
		return false;
	}

	@Override
	public boolean supportsServerSideTriggers() {
		return false;
	}

	@Override
	public boolean supportsExternalLinks() {
		return false;
	}

	@Override
	public boolean supportsEnterpriseOrganization() {
		return false;
	}

	@Override
	public boolean supportsGroups() {
		return false;
	}

	@Override
	public boolean supportsReviewCustomFields() {
		return false;
	}

	@Override
	public boolean supportsParticipantCustomFields() {
		return false;
	}

	@Override
	public boolean supportsDefectCustomFields() {
		return false;
	}

	@Override
	public boolean supportsReviewDeadlines() {
		return false;
	}

	@Override
	public boolean supportsDocumentReview() {
		// This also turns off spreadsheet review and document diff through the base class.
		return false;
	}

	@Override
	public boolean supportsElectronicSignatures() {
		return false;
	}

	@Override
	public boolean supportsReports() {
		// Restates the base value true; this is where this set differs from the free set, which
		// returns false.
		return true;
	}

	@Override
	public List<String> getSupportedScmTokens() {
		return PRO_SCM_TOKENS;
	}

	@Override
	public List<String> getSupportedDatabaseTokens() {
		return PRO_DATABASE_TOKENS;
	}

	@Override
	public boolean collectsMetrics() {
		return false;
	}

	@Override
	public String getHtmlUnderAdminWizardSidebar() {
		// No text follows the list, unlike the hosted and demo sidebars, which append further
		// sentences.
		return "" +
				"Additional features in " +
				FeatureSetEnterprise.SINGLETON.getName() +
				" include:" +
				HTML_LIST_FEATURES_MISSING_FROM_ENTERPRISE;
	}

	@Override
	public boolean supportsInProductManual() {
		return false;
	}

	@Override
	public boolean supportsChecklists() {
		return false;
	}
}
