package com.welvitro.ccollab.datamodel;

import java.util.List;

/**
 * Denotes the overall functionality supported by a given edition of CodeCollab.  It's
 * intended for use both on the client-side and server-side, and to describe both
 * back-end offerings on the server as well as front-end offerings on the web help
 * pages and shipped binaries.
 * <p/>
 * <p/>
 * Note: Be careful here to define <code>boolean</code> functions iff they have a
 * maintainable binary answer - <i>otherwise</i> use a later-customizable
 * <code>String</code> return or a <code>List</code> of such answers.
 */
public interface IFeatures
{
	/**
	 * The unique token defining the application.
	 */
	String getToken();


	/**
	 * @return name of current CC server for printing to media
	 */
	String getName();


	/**
	 * @return name to use for main CodeCollab references
	 */
	String getPrimaryName();


	/**
	 * @return name to use for secondary CodeCollab product reference
	 */
	String getSecondaryName();

	/**
	 * @return the path to the favicon matching this product
	 */
	String getFavoritesIconPath();

	/**
	 * Selects the community page from an integer account type and language.
	 * getDefaultCommunityPageURL below needs neither argument.
	 */
	String getCommunityPageURL( final int accountType, final int language );

	String getDefaultCommunityPageURL();


	/**
	 * @return <code>true</code> if this edition supports disabling the community page links
	 */
	boolean canDisableCommunityPage();


	/**
	 * @return <code>true</code> if this edition contains community pages
	 */
	boolean isCommunityPageEnabled();


	/**
	 * @return CSS style name to use for CodeCollab references
	 */
	String getStyleName();


	/**
	 * Each can/supports flag is a fixed yes/no answer for an edition. Following the note on this
	 * interface, a capability without a stable binary answer should be a String or List method
	 * instead.
	 */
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

	boolean supportsDocumentDiff();

	boolean supportsElectronicSignatures();

	boolean supportsReports();

	/**
	 * Returned as token lists so editions can differ in which SCM and database systems they accept
	 * without adding a method per system.
	 */
	List<String> getSupportedScmTokens();

	List<String> getSupportedDatabaseTokens();
	
	boolean collectsMetrics();

	/**
	 * Returns HTML text, so implementations must supply markup that is valid on the admin wizard
	 * sidebar.
	 */
	String getHtmlUnderAdminWizardSidebar();

	/**
	 * Gets the text (possibly decorated with HTML) for the subtext in the Create User Form.
	 * Useful if you want to direct users to a product-specific user form.
	 */
	String getCreateUserSubtext();

	boolean supportsEclipse();

	boolean receivesSupport();

	boolean supportsInProductManual();

	boolean supportsChecklists();
}
