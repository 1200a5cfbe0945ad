/*
 * Answers every feature query for a subclass-defined edition. Most capability flags return true,
 * but six return false and are left for subclasses to enable: external authentication, server-side
 * triggers, electronic signatures, zip archiving, SSO and Simulink. Subclasses give the primary
 * and secondary names, which two final methods combine. The database and SCM token lists are built
 * once when the class loads and are shared by every instance. Several answers follow other flags,
 * so overriding one flag also changes the answers that depend on it.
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
 * A basic implementation of {@link IFeatures} that supports everything.  Useful as a base
 * from which to subtract features.
 */
public abstract class FeatureSetEverything implements IFeatures
{
	/**
	 * The list is unmodifiable, so callers of getSupportedDatabaseTokens cannot change it; any
	 * attempt throws UnsupportedOperationException.
	 */
	static private final List<String> ALL_DATABASE_TOKENS = Collections.unmodifiableList( Arrays.asList(
		DatabaseManager.DB_HYPERSONIC.getDbName(),
		DatabaseManager.DB_MYSQL.getDbName(),
		DatabaseManager.DB_ORACLE.getDbName(),
		DatabaseManager.DB_SQLSERVER.getDbName()) );

	static private final List<String> ALL_SCM_TOKENS;
	static {
		List<String> allScmTokens = new ArrayList<String>();
		for( IScmSystem scmSystem : ScmUtils.SCMS )
			allScmTokens.add(scmSystem.getToken());
		ALL_SCM_TOKENS = Collections.unmodifiableList( allScmTokens );
	}

	@Override
	public final String getName()
	{
		// Final, so every subclass is named the same way; primary "A" with secondary " B" gives "A
		// B".
		return getPrimaryName() + getSecondaryName();
	}

	@Override
	public final String getStyleName()
	{
		// Lower-cases the name and removes spaces only, so "A B" becomes "ab".
		return getName().toLowerCase().replaceAll( " ", "" );
	}

	@Override
	public String getCreateUserSubtext()
	{
		return "Should be the same as your version control login.";
	}

	@Override
	public boolean canChangePublicUrl()
	{
		return true;
	}

	@Override
	public boolean canDisablePublicCreateUserForm()
	{
		return true;
	}

	@Override
	public boolean canRestrictAccessToFixDefect()
	{
		return true;
	}

	@Override
	public boolean canRestrictAccessToReviewContent()
	{
		return true;
	}

	@Override
	public boolean canRestrictUploadToReviewContent()
	{
		return true;
	}

	@Override
	public boolean canRestrictAccessToSystemDump()
	{
		return true;
	}

	@Override
	public boolean canConfigureSmtpServer()
	{
		return true;
	}

	@Override
	public boolean canConfigureLicensing()
	{
		return true;
	}

	@Override
	public boolean supportsCustomizableNotifications()
	{
		return true;
	}

	@Override
	public boolean supportsExternalAuthentication()
	{
		return false;
	}

	@Override
	public boolean supportsMultipleWorkflows()
	{
		return true;
	}

	@Override
	public boolean supportsServerSideTriggers()
	{
		return false;
	}

	@Override
	public boolean supportsExternalLinks()
	{
		return true;
	}

	@Override
	public boolean supportsFileArchiving()
	{
		return true;
	}

	public boolean supportsEnterpriseOrganization()
	{
		return true;
	}

	@Override
	public boolean supportsGroups()
	{
		return true;
	}

	@Override
	public boolean supportsSystemWideMessage()
	{
		return true;
	}

	@Override
	public boolean supportsAttachUrl()
	{
		return true;
	}

	@Override
	public boolean supportsReviewCustomFields()
	{
		return true;
	}

	@Override
	public boolean supportsParticipantCustomFields()
	{
		return true;
	}

	@Override
	public boolean supportsDefectCustomFields()
	{
		return true;
	}

	public boolean supportsChecklistCustomFields()
	{
		return true;
	}

	@Override
	public boolean supportsStalledReviewNotifications()
	{
		return true;
	}

	@Override
	public boolean supportsReviewDeadlines()
	{
		return true;
	}

	@Override
	public boolean supportsDocumentReview()
	{
		return true;
	}

	@Override
	public boolean supportsImageReview()
	{
		return true;
	}

	@Override
	public boolean supportsSpreadsheetReview()
	{
		// This and supportsDocumentDiff follow supportsDocumentReview, so a subclass that turns
		// off document review loses both unless it overrides them too.
		return supportsDocumentReview();
	}

	@Override
	public boolean supportsDocumentDiff()
	{
		return supportsDocumentReview();
	}

	@Override
	public boolean supportsElectronicSignatures()
	{
		return false;
	}

	@Override
	public boolean supportsReports()
	{
		return true;
	}

	@Override
	public List<String> getSupportedScmTokens()
	{
		return ALL_SCM_TOKENS;
	}

	@Override
	public List<String> getSupportedDatabaseTokens()
	{
		return ALL_DATABASE_TOKENS;
	}

	@Override
	public boolean collectsMetrics()
	{
		return true;
	}

	@Override
	public boolean supportsEclipse()
	{
		return true;
	}

	@Override
	public boolean receivesSupport()
	{
		return true;
	}

	@Override
	public boolean supportsInProductManual()
	{
		return true;
	}

	@Override
	public boolean supportsChecklists()
	{
		return true;
	}

	@Override
	public boolean supportsArchiveToZip() {
		// Both this and supportsSSO are off here; FeatureSetEnterprise turns them on.
		return false;
	}

	@Override
	public boolean supportsSSO() {
		return false;
	}

	// -1 means no limit
	@Override
	public int getReviewCustomFieldLimit()
	{
		// Each limit follows its support flag: true gives -1, and a subclass that returns false
		// from supportsReviewCustomFields gets 0 here with no further override.
		return this.supportsReviewCustomFields() ? -1 : 0;
	}

	@Override
	public int getDefectCustomFieldLimit()
	{
		return this.supportsDefectCustomFields() ? -1 : 0;
	}

	@Override
	public int getParticipantCustomFieldLimit()
	{
		return this.supportsParticipantCustomFields() ? -1 : 0;
	}
	@Override
	public int getChecklistCustomFieldLimit()
	{
		// Like the other limits, overriding supportsChecklistCustomFields to false turns this into
		// 0.
		return this.supportsChecklistCustomFields() ? -1 : 0;
	}

	@Override
	public boolean supportsCompanyLogo() {
		return true;
	}

	@Override
	public boolean supportsWebUIThemes() {
		return true;
	}

	@Override
	public boolean supportsSimulink()
	{
		// One of the six flags that are off here; FeatureSetEnterprise returns true for it.
		return false;
	}

}
