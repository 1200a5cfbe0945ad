/*
 * Abstract base of the feature sets. Every capability query here returns true, and the supported
 * version control and database lists hold every known token, so a subclass overrides only what it
 * turns off. getName and getStyleName are final and built from the subclass's primary and
 * secondary names. Both token lists are built once when the class loads and are shared,
 * unmodifiable, by every subclass that does not replace the getters.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.IFeatures;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Feature set with every feature enabled; subclasses override
 * individual properties to turn features off.
 */
public abstract class FeatureSetEverything implements IFeatures {
	/**
	 * Four database names, read from DatabaseManager constants in a fixed order.
	 */
	private static final List<String> ALL_DATABASE_TOKENS = Collections.unmodifiableList(Arrays.asList(
			DatabaseManager.DB_HYPERSONIC.getDbName(),
			DatabaseManager.DB_MYSQL.getDbName(),
			DatabaseManager.DB_ORACLE.getDbName(),
			DatabaseManager.DB_SQLSERVER.getDbName()
	));
	private static final List<String> ALL_SCM_TOKENS;

	static {
		final List<String> allScmTokens = new ArrayList<String>();
		for (final IScmSystem scmSystem : ScmUtils.SCMS) {
			allScmTokens.add(scmSystem.getToken());
		}
		ALL_SCM_TOKENS = Collections.unmodifiableList(allScmTokens);
	}

	/**
	 * The names are joined with no separator, so a secondary name carries its own leading space:
	 * "CodeReviewer" + " Pro" gives "CodeReviewer Pro".
	 */
	public final String getName() {
		return getPrimaryName() + getSecondaryName();
	}

	public final String getStyleName() {
		// Lower-cases the name and removes spaces, e.g. "CodeReviewer Pro" becomes
		// "codereviewerpro".
		return getName().toLowerCase().replaceAll(" ", "");
	}

	public String getCreateUserSubtext() {
		return "Should be the same as your version control login.";
	}

	public boolean canChangePublicUrl() {
		return true;
	}

	public boolean canDisablePublicCreateUserForm() {
		return true;
	}

	public boolean canRestrictAccessToFixDefect() {
		return true;
	}

	public boolean canRestrictAccessToReviewContent() {
		return true;
	}

	public boolean canRestrictUploadToReviewContent() {
		return true;
	}

	public boolean canRestrictAccessToSystemDump() {
		return true;
	}

	public boolean canConfigureSmtpServer() {
		return true;
	}

	public boolean canConfigureLicensing() {
		return true;
	}

	public boolean supportsCustomizableNotifications() {
		return true;
	}

	public boolean supportsExternalAuthentication() {
		return true;
	}

	public boolean supportsMultipleWorkflows() {
		return true;
	}

	public boolean supportsServerSideTriggers() {
		return true;
	}

	public boolean supportsExternalLinks() {
		return true;
	}

	public boolean supportsFileArchiving() {
		return true;
	}

	public boolean supportsEnterpriseOrganization() {
		return true;
	}

	public boolean supportsGroups() {
		return true;
	}

	public boolean supportsSystemWideMessage() {
		return true;
	}

	public boolean supportsAttachUrl() {
		return true;
	}

	public boolean supportsReviewCustomFields() {
		return true;
	}

	public boolean supportsParticipantCustomFields() {
		return true;
	}

	public boolean supportsDefectCustomFields() {
		return true;
	}

	public boolean supportsStalledReviewNotifications() {
		return true;
	}

	public boolean supportsReviewDeadlines() {
		return true;
	}

	public boolean supportsDocumentReview() {
		return true;
	}

	/**
	 * Follows supportsDocumentReview, so a subclass that turns document review off also turns off
	 * spreadsheet review, unless it overrides this method too.
	 */
	public boolean supportsSpreadsheetReview() {
		return supportsDocumentReview();
	}

	/**
	 * Also tied to supportsDocumentReview, as spreadsheet review is.
	 */
	public boolean supportsDocumentDiff() {
		return supportsDocumentReview();
	}

	public boolean supportsElectronicSignatures() {
		return true;
	}

	public boolean supportsReports() {
		return true;
	}

	/**
	 * Returns the shared unmodifiable list itself, not a copy.
	 */
	public List<String> getSupportedScmTokens() {
		return ALL_SCM_TOKENS;
	}

	public List<String> getSupportedDatabaseTokens() {
		return ALL_DATABASE_TOKENS;
	}

	public boolean collectsMetrics() {
		return true;
	}

	public boolean supportsEclipse() {
		return true;
	}

	public boolean receivesSupport() {
		return true;
	}

	public boolean supportsInProductManual() {
		return true;
	}

	public boolean supportsChecklists() {
		return true;
	}
}
