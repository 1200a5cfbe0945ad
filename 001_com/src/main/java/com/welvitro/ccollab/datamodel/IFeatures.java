/*
 * Declares a read-only capability profile made of display strings, yes-or-no capability checks,
 * lists of supported SCM and database tokens, and integer limits for custom fields of each kind
 * and for checklists. Each query stands alone, and the interface requires no particular order of
 * calls.
 */
package com.welvitro.ccollab.datamodel;

import java.util.List;

public interface IFeatures
{
	String getToken();

	String getName();

	String getPrimaryName();

	String getSecondaryName();

	String getFavoritesIconPath();

	/**
	 * Builds the URL from two counts supplied by the caller, so the result can differ between
	 * calls. By contrast, getDefaultCommunityPageURL takes no input.
	 */
	String getCommunityPageURL( int reviews, int users );

	String getDefaultCommunityPageURL();

	boolean canDisableCommunityPage();

	boolean isCommunityPageEnabled();

	String getStyleName();

	boolean canChangePublicUrl();

	boolean canDisablePublicCreateUserForm();

	boolean canRestrictAccessToFixDefect();

	boolean canRestrictAccessToReviewContent();

	boolean canRestrictUploadToReviewContent();

	boolean canRestrictAccessToSystemDump();

	boolean canConfigureSmtpServer();

	boolean canConfigureLicensing();

	boolean supportsCustomizableNotifications();

	boolean supportsExternalAuthentication();

	boolean supportsMultipleWorkflows();

	boolean supportsServerSideTriggers();

	boolean supportsExternalLinks();

	boolean supportsFileArchiving();

	boolean supportsReviewCustomFields();

	boolean supportsParticipantCustomFields();

	boolean supportsDefectCustomFields();

	boolean supportsStalledReviewNotifications();

	boolean supportsReviewDeadlines();

	boolean supportsGroups();

	boolean supportsSystemWideMessage();

	boolean supportsAttachUrl();

	boolean supportsDocumentReview();

	boolean supportsSpreadsheetReview();

	boolean supportsImageReview();

	boolean supportsDocumentDiff();

	boolean supportsElectronicSignatures();

	boolean supportsReports();

	List<String> getSupportedScmTokens();

	List<String> getSupportedDatabaseTokens();

	boolean collectsMetrics();

	String getHtmlUnderAdminWizardSidebar();

	String getCreateUserSubtext();

	boolean supportsEclipse();

	boolean receivesSupport();

	boolean supportsInProductManual();

	boolean supportsChecklists();

	boolean supportsArchiveToZip();

	boolean supportsSSO();

	/**
	 * Four limit queries, one for each kind of field. The interface sets no range for them and
	 * gives no meaning to zero, so each implementation decides what a limit of 0 allows.
	 */
	int getReviewCustomFieldLimit();

	int getDefectCustomFieldLimit();

	int getParticipantCustomFieldLimit();

	int getChecklistCustomFieldLimit();

	boolean supportsCompanyLogo();

	boolean supportsWebUIThemes();

	boolean supportsSimulink();

}
