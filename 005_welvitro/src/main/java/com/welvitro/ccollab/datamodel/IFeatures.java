package com.welvitro.ccollab.datamodel;

import java.util.List;

/**
 * The features interface tells which features are available in this instance of the application.
 */
public interface IFeatures
{
	/**
	 * A short identifier for this feature set, separate from the display name returned by getName.
	 */
	String getToken();
	String getName();

	/**
	 * Returns <code>true</code> if the public url can be changed.
	 */
	boolean canChangePublicUrl();

	/**
	 * Returns <code>true</code> if the public create user form can be disabled.
	 */
	boolean canDisablePublicCreateUserForm();

	/**
	 * Returns true if the right to mark defects fixed can be restricted.
	 */
	boolean canRestrictAccessToFixDefect();

	/**
	 * Returns <code>true</code> if access to the review content can be restricted.
	 */
	boolean canRestrictAccessToReviewContent();

	/**
	 * Returns <code>true</code> if uploading review materials can be restricted.
	 */
	boolean canRestrictUploadToReviewContent();

	/**
	 * Returns true if access to the system dump can be restricted.
	 */
	boolean canRestrictAccessToSystemDump();

	/**
	 * Returns <code>true</code> if the SMTP server can be configured.
	 */
	boolean canConfigureSmtpServer();

	/**
	 * Returns <code>true</code> if licensing can be configured.
	 */
	boolean canConfigureLicensing();

	/**
	 * Returns <code>true</code> if the combined changelist view is supported.
	 */
	boolean supportsCombinedChangelistView();

	/**
	 * Returns <code>true</code> if notifications can be customized.
	 */
	boolean supportsCustomizableNotifications();

	/**
	 * Returns <code>true</code> if external authentication can be used.
	 */
	boolean supportsExternalAuthentication();

	/**
	 * Returns <code>true</code> if multiple review workflows are supported.
	 */
	boolean supportsMultipleWorkflows();

	/**
	 * Returns <code>true</code> if server-side triggers can be configured.
	 */
	boolean supportsServerSideTriggers();

	/**
	 * Returns <code>true</code> if external links can be added to review materials.
	 */
	boolean supportsExternalLinks();

	/**
	 * Returns <code>true</code> if file archiving is supported.
	 */
	boolean supportsFileArchiving();

	/**
	 * Returns <code>true</code> if review custom fields are supported.
	 */
	boolean supportsReviewCustomFields();

	/**
	 * Returns <code>true</code> if participant custom fields are supported.
	 */
	boolean supportsParticipantCustomFields();

	/**
	 * Returns true if defect custom fields are supported. This is checked separately from review
	 * and participant custom fields.
	 */
	boolean supportsDefectCustomFields();

	/**
	 * Returns <code>true</code> if stalled review notifications are supported.
	 */
	boolean supportsStalledReviewNotifications();

	/**
	 * Returns <code>true</code> if review deadlines are supported.
	 */
	boolean supportsReviewDeadlines();

	/**
	 * Returns <code>true</code> if groups are supported.
	 */
	boolean supportsGroups();

	/**
	 * Returns <code>true</code> if a system wide message can be configured.
	 */
	boolean supportsSystemWideMessage();

	/**
	 * Returns <code>true</code> if materials can be attached by URL.
	 */
	boolean supportsAttachUrl();

	/**
	 * Returns <code>true</code> if documents can be reviewed.
	 */
	boolean supportsDocumentReview();

	/**
	 * Returns the tokens of the supported SCM systems.
	 */
	List<String> getSupportedScmTokens();

	/**
	 * Returns the tokens of the database types which can be used in setup.
	 */
	List<String> getSupportedDatabaseTokens();

	/**
	 * Returns <code>true</code> if metrics are collected.
	 */
	boolean collectsMetrics();

	/**
	 * Returns HTML shown under the admin wizard sidebar.
	 */
	String getHtmlUnderAdminWizardSidebar();

	/**
	 * Returns the subtext shown with the create user form.
	 */
	String getCreateUserSubtext();
}
