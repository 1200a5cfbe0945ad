/*
 * Smallest feature set. It turns off nearly every enterprise capability, limits version control to
 * "git" and "subversion" and the database to Hypersonic, and keeps the community page on with no
 * way to disable it. Because supportsDocumentReview returns false, the base class also reports
 * spreadsheet review and document diff as unsupported. Flags not overridden keep the base value
 * true: public URL change, disabling the public create-user form, restricting defect fixing, SMTP
 * and licensing configuration, file archiving, stalled-review notifications and Eclipse support.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.IFeatures;
import com.welvitro.ccollab.datamodel.Product;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The "CodeReviewer" free feature set: Git and Subversion only,
 * Hypersonic database only, and most enterprise features turned off.
 */
public class FeatureSetFree extends FeatureSetEverything {
	public static final IFeatures SINGLETON = new FeatureSetFree();

	/**
	 * Sidebar list of features that the enterprise set offers and this set does not; it adds an
	 * inline black text color that the demo and hosted lists lack.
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
			"<li>CVS Integration</li>" +
			"<li>Mercurial Integration</li>" +
			"<li>Microsoft Team Foundation Server Integration</li>" +
			"<li>MKS Source Integrity Integration</li>" +
			"<li>Perforce Integration</li>" +
			"<li>Rational ClearCase Integration</li>" +
			"<li>Rational Synergy Integration</li>" +
			"<li>Rational Team Concert Integration</li>" +
			"</ul>";

	/**
	 * These are literal tokens, whereas the base class reads its tokens from ScmUtils.SCMS; a
	 * token renamed there is not reflected in this list.
	 */
	private static final List<String> FREE_SCM_TOKENS = Collections.unmodifiableList(Arrays.asList(
			"git",
			"subversion"
																													  ));
	/**
	 * A single-entry list holding only the Hypersonic database name.
	 */
	private static final List<String> FREE_DATABASE_TOKENS = Collections.unmodifiableList(Arrays.asList(
			DatabaseManager.DB_HYPERSONIC.getDbName()
																																			  ));

	@Override
	public String getToken() {
		return "free";
	}

	@Override
	public String getPrimaryName() {
		return "CodeReviewer";
	}

	@Override
	public String getSecondaryName() {
		return "";
	}

	/**
	 * The enterprise name, "Collaborator", comes from FeatureSetEnterprise.SINGLETON, and the HTML
	 * list follows "include:" directly.
	 */
	public String getHtmlUnderAdminWizardSidebar() {
		return "" +
				"Additional features in " +
				FeatureSetEnterprise.SINGLETON.getName() +
				" include:" +
				HTML_LIST_FEATURES_MISSING_FROM_ENTERPRISE +
				"";
	}

	@Override
	public String getFavoritesIconPath() {
		return "i/cr.ico";
	}

	@Override
	public String getCommunityPageURL(int versionMajor, int versionMinor) {
		// Version numbers are joined with a dot, e.g. 7 and 2 give "7.2/free/sp/index.html" after
		// the host.
		return "community.example/embed/" +
				versionMajor + "." + versionMinor + "/free/sp/index.html";
	}

	@Override
	public String getDefaultCommunityPageURL() {
		// Appends the current product build as the query string, e.g. build 1234 gives
		// "sp-cr-offline-free.html?1234".
		return "sp-cr-offline-free.html?" + Product.current.getProductBuild();
	}

	@Override
	public boolean canDisableCommunityPage() {
		// Together with isCommunityPageEnabled returning true, this keeps the community page
		// always shown in this set.
		return false;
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
		// Returning false here also makes the base class's supportsSpreadsheetReview and
		// supportsDocumentDiff return false.
		return false;
	}

	@Override
	public boolean supportsElectronicSignatures() {
		return false;
	}

	@Override
	public boolean supportsReports() {
		return false;
	}

	@Override
	public List<String> getSupportedScmTokens() {
		return FREE_SCM_TOKENS;
	}

	@Override
	public List<String> getSupportedDatabaseTokens() {
		return FREE_DATABASE_TOKENS;
	}

	@Override
	public boolean collectsMetrics() {
		return false;
	}

	@Override
	public boolean receivesSupport() {
		return false;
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
