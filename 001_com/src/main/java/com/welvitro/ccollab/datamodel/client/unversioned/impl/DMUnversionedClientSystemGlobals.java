/*
 * Carries a snapshot of settings for the client: product naming and branding, support and licence
 * text, feature switches, review access and upload rules, sign-on and community page options, and
 * editor defaults such as tab width and diff charsets. The long positional constructor sets every
 * field once, after handing the shared base data in InitData to the superclass, and no setter
 * exists, so most getters simply return their field. Only getProductName and the two capitalized
 * defect-label getters derive a value, the labels coming from the superclass. The class implements
 * GWT's IsSerializable so it can be sent through GWT RPC.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.common.collect.Sets;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.impl.DMClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.DatabaseDialectType;
import com.welvitro.ccollab.datamodel.client.unversioned.IScmConfig;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class DMUnversionedClientSystemGlobals extends DMClientSystemGlobals implements IUnversionedClientSystemGlobals, IsSerializable
{
	private DMSelfUser self;
	/**
	 * Several fields are read through getters with other names: this one through showAdminMenu(),
	 * allowedToAccessReports through hasReportsAccess(), productVersion through
	 * getProductVersionNumber(), buildDescription through getProductBuildDescription() and
	 * productCopyrightYearsString through getProductCopyrightYears().
	 */
	private boolean shouldShowAdminMenu;
	private boolean supportMultipleWorkflows;
	private boolean supportParticipantCustomFields;
	private String externalUrl;
	private String productPrimaryName;
	private String productSecondaryName;
	private String productVersion;
	/**
	 * Kept as the string the constructor received; no parsing or date handling happens in this
	 * class.
	 */
	private String supportUntilDate;
	private String companyKey;
	private String whyNotAllowedToCreateReview;
	private boolean allowedToAccessReports;
	private String supportEmail;
	private boolean showSystemDump;
	private String productCopyrightYearsString;
	private String companyLegalName;
	private String companyUrl;
	private String buildDescription;
	private String licenseStatusMessage;
	/**
	 * Holds the very list the constructor received, since plain assignment does not copy it, and
	 * getTextDiffCharsets() returns it as is, so a change made through any of these references
	 * shows in all of them.
	 */
	private ArrayList<String> textDiffCharsets;
	/**
	 * Stored without any range check, so zero or negative widths pass through exactly as given.
	 */
	private int defaultTabWidth;
	private boolean compactView;
	private boolean memberOfGroups;
	/**
	 * Held by reference in the same way as textDiffCharsets.
	 */
	private ArrayList<IScmConfig> scmConfigs;
	private boolean supportsURLUpload;
	private boolean reviewAccessRestrictable;
	/**
	 * Unlike the two lists, this set is a fresh copy made in the constructor, but
	 * getAllowedReviewSpecificAccess() then hands out that copy itself.
	 */
	private HashSet<ReviewAccess> allowedReviewAccess;
	private boolean reviewUploadRestrictable;
	/**
	 * reviewUploadRestrictable and reviewUploadRestricted are independent flags; nothing in this
	 * class ties the value of one to the other.
	 */
	private boolean reviewUploadRestricted;
	private String productStyleName;
	private String favoritesIconPath;
	private String communityPageURL;
	private String defaultCommunityPageURL;
	private boolean allowDisableCommunityPage;
	private boolean communityPageEnabled;
	/**
	 * Set from the productReceivesSupport constructor argument and read back through
	 * productReceivesSupport().
	 */
	private boolean productSupportedBySmartbear;
	private boolean productSupportsInProductManual;
	private boolean supportsChecklists;
	private boolean deadlineEnabled;
	/**
	 * Kept as raw pattern text; nothing here compiles or validates it, so an invalid pattern only
	 * shows up wherever a reader compiles it.
	 */
	private String emailInviteRegex;
	private boolean isEmailInviteEnabled;
	private boolean allowMovingComments;
	private boolean enableUserFileActivityLog;
	private String ssoLogoutRedirectURL;
	private boolean supportsSSO;
	private boolean supportsArchiveToZip;
	private boolean isCompanyLoginLogoEnabled;
	private boolean isCompanyLogoEnabled;
	private boolean isSSOEnabled;
	private DatabaseDialectType databaseDialectType;
	private String iframeTargetOrigin;
	private boolean isSimulinkEnabled;

	/**
	 * GWT RPC needs a no-argument constructor to create the object when deserializing; this one
	 * assigns nothing, so the fields start at their Java defaults of null, false and 0.
	 */
	@SuppressWarnings("unused")
	protected DMUnversionedClientSystemGlobals() {}

	/**
	 * Arguments are purely positional and many neighbours share a type, so two swapped booleans or
	 * strings still compile and silently set the wrong setting; match the order exactly. Note that
	 * companyUrl comes before companyLegalName and supportsSSO before supportsArchiveToZip, the
	 * reverse of the field order.
	 */
	public DMUnversionedClientSystemGlobals(final InitData superInitData, final DMSelfUser self, final boolean shouldShowAdminMenu,
		final boolean supportsMultipleWorkflows, final boolean supportParticipantCustomFields, final String externalUrl,
		final String productPrimaryName, final String productSecondaryName, final String productVersion, final String supportUntilDate,
		final String companyKey, final String whyNotAllowedToCreateReview, final boolean hasReportsAccess, final String supportEmail,
		final boolean showSystemDump, final String productCopyrightYearsString, final String companyUrl, final String companyLegalName,
		final String buildDescription, final String licenseStatusMessage, final ArrayList<String> textDiffCharsets,
		final int defaultTabWidth, final boolean compactView, final boolean memberOfGroups, final ArrayList<IScmConfig> scmConfigs,
		final boolean supportsURLUpload, final boolean reviewAccessRestricted, final Set<ReviewAccess> reviewSpecificAccess,
		final boolean reviewUploadRestrictable, final boolean reviewUploadRestricted, final String productStyleName,
		final String favoritesIconPath, final String communityPageURL, final String defaultCommunityPageURL,
		final boolean allowDisableCommunityPage, final boolean communityPageEnabled, final boolean productReceivesSupport,
		final boolean productSupportsInProductManual, final boolean supportsChecklists, final boolean deadlineEnabled,
		final String emailInviteRegex, final boolean isEmailInviteEnabled, final boolean allowMovingComments,
		final boolean enableUserFileActivityLog, final String ssoLogoutRedirectURL, final boolean supportsSSO,
		final boolean supportsArchiveToZip, final boolean isCompanyLoginLogoEnabled, final boolean isCompanyLogoEnabled,
		final boolean isSSOEnabled, final DatabaseDialectType databaseDialectType, final String iframeTargetOrigin,
		final boolean isSimulinkEnabled)
	{
		super(superInitData);

		this.self = self;
		this.shouldShowAdminMenu = shouldShowAdminMenu;
		this.supportMultipleWorkflows = supportsMultipleWorkflows;
		this.supportParticipantCustomFields = supportParticipantCustomFields;
		this.externalUrl = externalUrl;
		this.productPrimaryName = productPrimaryName;
		this.productSecondaryName = productSecondaryName;
		this.productVersion = productVersion;
		this.whyNotAllowedToCreateReview = whyNotAllowedToCreateReview;
		this.supportUntilDate = supportUntilDate;
		this.companyKey = companyKey;
		this.allowedToAccessReports = hasReportsAccess;
		this.supportEmail = supportEmail;
		this.showSystemDump = showSystemDump;
		this.productCopyrightYearsString = productCopyrightYearsString;
		this.companyUrl = companyUrl;
		this.companyLegalName = companyLegalName;
		this.buildDescription = buildDescription;
		this.licenseStatusMessage = licenseStatusMessage;
		this.textDiffCharsets = textDiffCharsets;
		this.defaultTabWidth = defaultTabWidth;
		this.compactView = compactView;
		this.memberOfGroups = memberOfGroups;
		this.scmConfigs = scmConfigs;
		this.supportsURLUpload = supportsURLUpload;
		// The argument named reviewAccessRestricted fills reviewAccessRestrictable, which
		// isReviewAccessRestrictable() returns; it is a separate flag from reviewUploadRestricted
		// below.
		this.reviewAccessRestrictable = reviewAccessRestricted;
		// Guava's Sets.newHashSet copies the argument into a new HashSet, so later edits to the
		// caller's set do not reach this object; a null argument throws NullPointerException here,
		// so pass an empty set when no review-specific access is allowed.
		this.allowedReviewAccess = Sets.newHashSet(reviewSpecificAccess);
		this.reviewUploadRestrictable = reviewUploadRestrictable;
		this.reviewUploadRestricted = reviewUploadRestricted;
		this.productStyleName = productStyleName;
		this.favoritesIconPath = favoritesIconPath;
		this.communityPageURL = communityPageURL;
		this.defaultCommunityPageURL = defaultCommunityPageURL;
		this.allowDisableCommunityPage = allowDisableCommunityPage;
		this.communityPageEnabled = communityPageEnabled;
		this.productSupportedBySmartbear = productReceivesSupport;
		this.productSupportsInProductManual = productSupportsInProductManual;
		this.supportsChecklists = supportsChecklists;
		this.deadlineEnabled = deadlineEnabled;
		this.emailInviteRegex = emailInviteRegex;
		this.isEmailInviteEnabled = isEmailInviteEnabled;
		this.allowMovingComments = allowMovingComments;
		this.enableUserFileActivityLog = enableUserFileActivityLog;
		this.ssoLogoutRedirectURL = ssoLogoutRedirectURL;
		this.supportsArchiveToZip = supportsArchiveToZip;
		this.supportsSSO = supportsSSO;
		this.isCompanyLoginLogoEnabled = isCompanyLoginLogoEnabled;
		this.isCompanyLogoEnabled = isCompanyLogoEnabled;
		this.isSSOEnabled = isSSOEnabled;
		this.databaseDialectType = databaseDialectType;
		this.iframeTargetOrigin = iframeTargetOrigin;
		this.isSimulinkEnabled = isSimulinkEnabled;
	}

	@Override
	public DMSelfUser getSelf()
	{
		return self;
	}

	@Override
	public boolean showAdminMenu()
	{
		return shouldShowAdminMenu;
	}

	@Override
	public boolean supportsMultipleWorkflows()
	{
		return supportMultipleWorkflows;
	}

	@Override
	public boolean supportsParticipantCustomFields()
	{
		return supportParticipantCustomFields;
	}

	@Override
	public String getExternalUrl()
	{
		return externalUrl;
	}

	/**
	 * Joins the two names with no separator, so any space must be part of the secondary name:
	 * primary "Alpha" and secondary " Beta" give "Alpha Beta", while a secondary of "Beta" gives
	 * "AlphaBeta". A null part is written as the text "null" by Java string concatenation.
	 */
	@Override
	public String getProductName()
	{
		return getProductPrimaryName() + getProductSecondaryName();
	}

	@Override
	public String getProductPrimaryName()
	{
		return productPrimaryName;
	}

	@Override
	public String getProductVersionNumber()
	{
		return productVersion;
	}

	@Override
	public String getSupportUntilDate()
	{
		return supportUntilDate;
	}

	@Override
	public String getCompanyKey()
	{
		return companyKey;
	}

	@Override
	public String getProductSecondaryName()
	{
		return productSecondaryName;
	}

	@Override
	public String getWhyNotAllowedToCreateReview()
	{
		return whyNotAllowedToCreateReview;
	}

	@Override
	public boolean hasReportsAccess()
	{
		return allowedToAccessReports;
	}

	@Override
	public String getSupportEmail()
	{
		return supportEmail;
	}

	@Override
	public boolean showSystemDump()
	{
		return showSystemDump;
	}

	@Override
	public String getProductCopyrightYears()
	{
		return productCopyrightYearsString;
	}

	@Override
	public String getCompanyUrl()
	{
		return companyUrl;
	}

	@Override
	public String getCompanyLegalName()
	{
		return companyLegalName;
	}

	@Override
	public String getProductBuildDescription()
	{
		return buildDescription;
	}

	@Override
	public String getLicenseStatusMessage()
	{
		return licenseStatusMessage;
	}

	/**
	 * Takes the superclass label and upper-cases only its first character, so "defect" becomes
	 * "Defect" and "defect item" becomes "Defect item".
	 */
	@Override
	public String getDefectLabelSingularCapitalized()
	{
		return capitalize(super.getDefectLabelSingular());
	}

	/**
	 * Same as above for the plural label, so "defects" becomes "Defects".
	 */
	@Override
	public String getDefectsLabelPluralCapitalized()
	{
		return capitalize(super.getDefectsLabelPlural());
	}

	/**
	 * Uses Character.toUpperCase on charAt(0) and appends substring(1); an empty string makes
	 * charAt(0) throw StringIndexOutOfBoundsException and a null one throws NullPointerException,
	 * so both superclass labels must hold at least one character.
	 */
	private String capitalize(String string) {
		return Character.toUpperCase(string.charAt(0)) + string.substring(1);
	}

	/**
	 * Returns the stored list itself, so a caller that modifies it changes what every later caller
	 * sees.
	 */
	@Override
	public ArrayList<String> getTextDiffCharsets()
	{
		return textDiffCharsets;
	}

	@Override
	public int getDefaultTabWidth()
	{
		return defaultTabWidth;
	}

	@Override
	public boolean isCompactView()
	{
		return compactView;
	}

	@Override
	public boolean getAllowMovingComments()
	{
		return allowMovingComments;
	}

	@Override
	public boolean isMemberOfGroups()
	{
		return memberOfGroups;
	}

	@Override
	public ArrayList<IScmConfig> getScmConfigs()
	{
		return scmConfigs;
	}

	@Override
	public boolean supportsURLUpload()
	{
		return supportsURLUpload;
	}

	@Override
	public boolean isReviewAccessRestrictable()
	{
		return reviewAccessRestrictable;
	}

	/**
	 * Returns the constructor's copy directly, so a caller adding or removing entries changes the
	 * access set for all later readers of this object.
	 */
	@Override
	public HashSet<ReviewAccess> getAllowedReviewSpecificAccess()
	{
		return allowedReviewAccess;
	}

	@Override
	public boolean isReviewUploadRestrictable()
	{
		return reviewUploadRestrictable;
	}

	@Override
	public boolean isReviewUploadRestricted()
	{
		return reviewUploadRestricted;
	}

	@Override
	public String getProductStyleName()
	{
		return productStyleName;
	}

	@Override
	public String getFavoritesIconPath()
	{
		return favoritesIconPath;
	}

	@Override
	public String getCommunityPageURL()
	{
		return communityPageURL;
	}

	@Override
	public String getDefaultCommunityPageURL()
	{
		return defaultCommunityPageURL;
	}

	@Override
	public boolean canDisableCommunityPage()
	{
		return allowDisableCommunityPage;
	}

	@Override
	public boolean isCommunityPageEnabled()
	{
		return communityPageEnabled;
	}

	@Override
	public boolean productReceivesSupport()
	{
		return productSupportedBySmartbear;
	}

	@Override
	public boolean productSupportsInProductManual()
	{
		return productSupportsInProductManual;
	}

	@Override
	public boolean supportsChecklists()
	{
		return supportsChecklists;
	}

	@Override
	public boolean isDeadlineEnabled()
	{
		return deadlineEnabled;
	}

	@Override
	public String getEmailInviteRegex()
	{
		return emailInviteRegex;
	}

	@Override
	public boolean isEmailInviteEnabled()
	{
		return isEmailInviteEnabled;
	}

	@Override public boolean getEnableUserFileActivityLog()
	{
		return enableUserFileActivityLog;
	}

	@Override
	public String getSSOLogoutRedirectURL()
	{
		return ssoLogoutRedirectURL;
	}

	@Override
	public boolean supportsSSO()
	{
		return supportsSSO;
	}

	@Override
	public boolean isCompanyLoginLogoEnabled()
	{
		return isCompanyLoginLogoEnabled;
	}

	@Override
	public boolean isCompanyLogoEnabled()
	{
		return isCompanyLogoEnabled;
	}

	@Override
	public boolean supportsArchiveToZip()
	{
		return supportsArchiveToZip;
	}

	@Override
	public boolean isSSOEnabled()
	{
		return isSSOEnabled;
	}

	@Override
	public DatabaseDialectType getDatabaseDialectType()
	{
		return databaseDialectType;
	}

	@Override
	public String getIframeTargetOrigin()
	{
		return iframeTargetOrigin;
	}

	@Override
	public boolean isSimulinkEnabled()
	{
		return isSimulinkEnabled;
	}

	/**
	 * Appends the superclass's own string first, then this class's fields. A few labels differ
	 * from their field names: supportUntilDate prints as supportThroughDate, emailInviteRegex as
	 * emailInvitePattern, and the field behind productReceivesSupport() as productReceivesSupport.
	 */
	@Override
	public String toString()
	{
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("super()", super.toString());
		builder.append("self", self);
		builder.append("shouldShowAdminMenu", shouldShowAdminMenu);
		builder.append("supportMultipleWorkflows", supportMultipleWorkflows);
		builder.append("supportParticipantCustomFields", supportParticipantCustomFields);
		builder.append("externalUrl", externalUrl);
		builder.append("productPrimaryName", productPrimaryName);
		builder.append("productSecondaryName", productSecondaryName);
		builder.append("productVersion", productVersion);
		builder.append("supportThroughDate", supportUntilDate);
		builder.append("companyKey", companyKey);
		builder.append("buildDescription", buildDescription);
		builder.append("whyNotAllowedToCreateReview", whyNotAllowedToCreateReview);
		builder.append("allowedToAccessReports", allowedToAccessReports);
		builder.append("supportEmail", supportEmail);
		builder.append("showSystemDump", showSystemDump);
		builder.append("productCopyrightYearsString", productCopyrightYearsString);
		builder.append("companyLegalName", companyLegalName);
		builder.append("companyUrl", companyUrl);
		builder.append("licenseStatusMessage", licenseStatusMessage);
		builder.append("textDiffCharsets", textDiffCharsets);
		builder.append("defaultTabWidth", defaultTabWidth);
		builder.append("compactView", compactView);
		builder.append("allowMovingComments", allowMovingComments);
		builder.append("memberOfGroups", memberOfGroups);
		builder.append("scmConfigs", scmConfigs);
		builder.append("supportsURLUpload", supportsURLUpload);
		builder.append("reviewUploadRestricted", reviewUploadRestricted);
		builder.append("reviewAccessRestrictable", reviewAccessRestrictable);
		builder.append("reviewUploadRestrictable", reviewUploadRestrictable);
		builder.append("allowedReviewAccess", allowedReviewAccess);
		builder.append("productStyleName", productStyleName);
		builder.append("favoritesIconPath", favoritesIconPath);
		builder.append("communityPageURL", communityPageURL);
		builder.append("defaultCommunityPageURL", defaultCommunityPageURL);
		builder.append("allowDisableCommunityPage", allowDisableCommunityPage);
		builder.append("communityPageEnabled", communityPageEnabled);
		builder.append("productReceivesSupport", productSupportedBySmartbear);
		builder.append("productSupportsInProductManual", productSupportsInProductManual);
		builder.append("deadlineEnabled", deadlineEnabled);
		builder.append("emailInvitePattern", emailInviteRegex);
		builder.append("isEmailInviteEnabled", isEmailInviteEnabled);
		builder.append("enableUserFileActivityLog", enableUserFileActivityLog);
		builder.append("ssoLogoutRedirectURL", ssoLogoutRedirectURL);
		builder.append("supportsSSO", supportsSSO);
		builder.append("supportsArchiveToZip", supportsArchiveToZip);
		builder.append("isCompanyLoginLogoEnabled", isCompanyLoginLogoEnabled);
		builder.append("isCompanyLogoEnabled", isCompanyLogoEnabled);
		builder.append("isSSOEnabled", isSSOEnabled);
		builder.append("iframeTargetOrigin", iframeTargetOrigin);
		builder.append("isSimulinkEnabled", isSimulinkEnabled);
		return builder.toString();
	}
}
