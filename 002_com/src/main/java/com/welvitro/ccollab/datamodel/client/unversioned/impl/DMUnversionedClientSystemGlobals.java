/*
 * Holds the session-wide settings the client reads: the current user, product branding, license
 * and support text, and switches for review features, on top of the base globals. All values
 * arrive through the one large constructor, after the base part is built from InitData, and are
 * then only read back. No method here reassigns a field. The protected no-argument constructor
 * lets GWT RPC create the object and fill its fields when it crosses the wire. Only two results
 * are computed on read: the product name joins the primary and secondary names, and the base
 * class's defect labels come back with their first letter upper-cased.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.common.collect.Sets;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.impl.DMClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IScmConfig;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Implements IsSerializable, so every field here is sent through GWT RPC. A field added later
 * needs a type GWT can serialize, plus a constructor argument and a getter.
 */
@SuppressWarnings("GwtLangInspection")
public class DMUnversionedClientSystemGlobals extends DMClientSystemGlobals implements
        IUnversionedClientSystemGlobals, IsSerializable {
    /**
     * The current user's own record, handed out unchanged by getSelf.
     */
    private DMSelfUser self;
    /**
     * Backs showAdminMenu; the field and the getter have different names.
     */
    private boolean shouldShowAdminMenu;
    private boolean supportMultipleWorkflows;
    private boolean supportParticipantCustomFields;
    private String externalUrl;
    private String productPrimaryName;
    private String productSecondaryName;
    private String productVersion;
    private String supportUntilDate;
    private String companyKey;
    /**
     * Free text returned as-is by getWhyNotAllowedToCreateReview; nothing in this class reads or
     * tests it.
     */
    private String whyNotAllowedToCreateReview;
    /**
     * Filled from the constructor's hasReportsAccess argument and read back through
     * hasReportsAccess.
     */
    private boolean allowedToAccessReports;
    private String supportEmail;
    private boolean showSystemDump;
    private String productCopyrightYearsString;
    private String companyLegalName;
    private String companyUrl;
    private String buildDescription;
    private String licenseStatusMessage;
    /**
     * Stored by reference exactly as the caller passed it, and the getter returns the same list.
     * Changes made through either side therefore show up in the other.
     */
    private ArrayList<String> textDiffCharsets;
    /**
     * Passed through without any range check, so zero or negative widths reach callers unchanged.
     */
    private int defaultTabWidth;
    private boolean compactView;
    private boolean memberOfGroups;
    /**
     * Like textDiffCharsets, kept and returned as the same list instance that was passed in.
     */
    private ArrayList<IScmConfig> scmConfigs;
    private boolean supportsURLUpload;
    /**
     * Filled from the constructor argument named reviewAccessRestricted and read through
     * isReviewAccessRestrictable.
     */
    private boolean reviewAccessRestrictable;
    /**
     * The class's own HashSet of review access values, built as a copy in the constructor.
     */
    private HashSet<ReviewAccess> allowedReviewAccess;
    private boolean reviewUploadRestrictable;
    private boolean reviewUploadRestricted;
    private String productStyleName;
    private String favoritesIconPath;
    private String communityPageURL;
    private String defaultCommunityPageURL;
    private boolean allowDisableCommunityPage;
    private boolean communityPageEnabled;
    /**
     * Backs productReceivesSupport and is filled from the constructor argument of that name.
     */
    private boolean productSupportedBySmartbear;
    private boolean productSupportsInProductManual;
    private boolean supportsChecklists;
    private boolean deadlineEnabled;
    /**
     * Kept only as pattern text; this class never compiles or applies it.
     */
    private String emailInviteRegex;
    private boolean isEmailInviteEnabled;
    private boolean allowMovingComments;
    private boolean enableUserFileActivityLog;

    /**
     * GWT RPC needs a no-argument constructor. It creates the object empty and then sets each
     * field, base fields included, from the stream. Nothing else should use this constructor,
     * because it leaves every reference field null.
     */
    protected DMUnversionedClientSystemGlobals(){
    }

    /**
     * Arguments are matched purely by position, and some are easy to swap. companyUrl comes before
     * companyLegalName here, although the fields are declared the other way round.
     * reviewAccessRestricted, hasReportsAccess, supportsMultipleWorkflows and
     * productReceivesSupport fill fields with different names. Only reviewSpecificAccess is
     * copied; every other object argument is stored as given.
     */
    public DMUnversionedClientSystemGlobals(InitData superInitData,
                                            DMSelfUser self,
                                            boolean shouldShowAdminMenu,
                                            boolean supportsMultipleWorkflows,
                                            boolean supportParticipantCustomFields,
                                            String externalUrl,
                                            String productPrimaryName,
                                            String productSecondaryName,
                                            String productVersion,
                                            String supportUntilDate,
                                            String companyKey,
                                            String whyNotAllowedToCreateReview,
                                            boolean hasReportsAccess,
                                            String supportEmail,
                                            boolean showSystemDump,
                                            String productCopyrightYearsString,
                                            String companyUrl,
                                            String companyLegalName,
                                            String buildDescription,
                                            String licenseStatusMessage,
                                            ArrayList<String> textDiffCharsets,
                                            int defaultTabWidth,
                                            boolean compactView,
                                            boolean memberOfGroups,
                                            ArrayList<IScmConfig> scmConfigs,
                                            boolean supportsURLUpload,
                                            boolean reviewAccessRestricted,
                                            Set<ReviewAccess> reviewSpecificAccess,
                                            boolean reviewUploadRestrictable,
                                            boolean reviewUploadRestricted,
                                            String productStyleName,
                                            String favoritesIconPath,
                                            String communityPageURL,
                                            String defaultCommunityPageURL,
                                            boolean allowDisableCommunityPage, boolean communityPageEnabled, boolean productReceivesSupport, boolean productSupportsInProductManual,  boolean supportsChecklists, boolean deadlineEnabled, String emailInviteRegex, boolean isEmailInviteEnabled, boolean allowMovingComments, boolean enableUserFileActivityLog) {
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
        this.reviewAccessRestrictable = reviewAccessRestricted;

        // Copies the incoming Set into a new HashSet with Guava, so later changes to the caller's
        // set don't reach this object. This also gives the field the concrete HashSet type that
        // the getter returns.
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
    }

    @Override
    public DMSelfUser getSelf() {
        return self;
    }

    @Override
    public boolean showAdminMenu() {
        return shouldShowAdminMenu;
    }

    @Override
    public boolean supportsMultipleWorkflows() {
        return supportMultipleWorkflows;
    }

    @Override
    public boolean supportsParticipantCustomFields() {
        return supportParticipantCustomFields;
    }

    @Override
    public String getExternalUrl() {
        return externalUrl;
    }

    /**
     * Joins the two names with no separator. Primary "Alpha" and secondary " Beta" give "Alpha
     * Beta", so any space must already be part of one name. A null part appears as the text
     * "null", because this is plain string concatenation.
     */
    @Override
    public String getProductName(){
        return getProductPrimaryName()+getProductSecondaryName();
    }
    @Override
    public String getProductPrimaryName() {
        return productPrimaryName;
    }

    @Override
    public String getProductVersionNumber() {
        return productVersion;
    }

    @Override
    public String getSupportUntilDate() {
        return supportUntilDate;
    }

    @Override
    public String getCompanyKey() {
        return companyKey;
    }

    @Override
    public String getProductSecondaryName() {
        return productSecondaryName;
    }

    @Override
    public String getWhyNotAllowedToCreateReview() {
        return whyNotAllowedToCreateReview;
    }

    @Override
    public boolean hasReportsAccess() {
        return allowedToAccessReports;
    }

    @Override
    public String getSupportEmail() {
        return supportEmail;
    }

    @Override
    public boolean showSystemDump() {
        return showSystemDump;
    }

    @Override
    public String getProductCopyrightYears() {
        return productCopyrightYearsString;
    }

    @Override
    public String getCompanyUrl() {
        return companyUrl;
    }

    @Override
    public String getCompanyLegalName() {
        return companyLegalName;
    }

    @Override
    public String getProductBuildDescription() {
        return buildDescription;
    }

    @Override
    public String getLicenseStatusMessage() {
        return licenseStatusMessage;
    }

    @Override
    @SuppressWarnings("GwtIncompatibleAPI")
    public String getDefectLabelSingularCapitalized() {
        return capitalize(super.getDefectLabelSingular());
    }

    @Override
    @SuppressWarnings("GwtIncompatibleAPI")
    public String getDefectsLabelPluralCapitalized() {
        return capitalize(super.getDefectsLabelPlural());
    }

    /**
     * Only the first char goes through Character.toUpperCase, and the rest is appended unchanged,
     * so "dEFECT" becomes "DEFECT". The string must be non-null and non-empty: charAt(0) throws on
     * an empty string, and a null one throws even earlier.
     */
    private String capitalize(String string) {
        return Character.toUpperCase(string.charAt(0))+string.substring(1);
    }

    @Override
    public ArrayList<String> getTextDiffCharsets() {
        return textDiffCharsets;
    }

    @Override
    public int getDefaultTabWidth() {
        return defaultTabWidth;
    }

    @Override
    public boolean isCompactView() {
        return compactView;
    }

    @Override
    public boolean getAllowMovingComments() {
        return allowMovingComments;
    }

    @Override
    public boolean isMemberOfGroups() {
        return memberOfGroups;
    }

    @Override
    public ArrayList<IScmConfig> getScmConfigs() {
        return scmConfigs;
    }

    @Override
    public boolean supportsURLUpload() {
        return supportsURLUpload;
    }

    @Override
    public boolean isReviewAccessRestrictable() {
        return reviewAccessRestrictable;
    }

    @Override
    public HashSet<ReviewAccess> getAllowedReviewSpecificAccess() {
        return allowedReviewAccess;
    }

    @Override
    public boolean isReviewUploadRestrictable() {
        return reviewUploadRestrictable;
    }

    @Override
    public boolean isReviewUploadRestricted() {
        return reviewUploadRestricted;
    }

    @Override
    public String getProductStyleName() {
        return productStyleName;
    }

    @Override
    public String getFavoritesIconPath() {
        return favoritesIconPath;
    }

    @Override
    public String getCommunityPageURL(){
        return this.communityPageURL;
    }

    @Override
    public String getDefaultCommunityPageURL(){
        return this.defaultCommunityPageURL;
    }

    @Override
    public boolean canDisableCommunityPage(){
        return this.allowDisableCommunityPage;
    }

    @Override
    public boolean isCommunityPageEnabled(){
        return this.communityPageEnabled;
    }

    @Override
    public boolean productReceivesSupport() {
        return this.productSupportedBySmartbear;
    }

    @Override
    public boolean productSupportsInProductManual(){
        return this.productSupportsInProductManual;
    }

    @Override
    public boolean supportsChecklists() {
        return this.supportsChecklists;
    }

    @Override
    public boolean isDeadlineEnabled(){
        return this.deadlineEnabled;
    }

    @Override
    public String getEmailInviteRegex() { return this.emailInviteRegex; }

    @Override
    public boolean isEmailInviteEnabled() { return this.isEmailInviteEnabled; }

    @Override
    public boolean getEnableUserFileActivityLog() { return this.enableUserFileActivityLog; }

    @Override
    public String toString() {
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
        // Some labels differ from the field names: "supportThroughDate" here, and later
        // "productReceivesSupport" and "emailInvitePattern". Search by label, not by field name,
        // when reading output.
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
        builder.append("productStyleName",productStyleName);
        builder.append("favoritesIconPath",favoritesIconPath);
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
        return builder.toString();
    }
}
