/*
 * Describes read-only system and product settings for the client: mostly boolean feature switches,
 * plus Strings for product text and URLs. getSelf narrows the user type to ISelfUser through a
 * covariant override of IClientSystemGlobals. An instance reaches the client through
 * IUnversionedClientApiAsync.getClientSystemGlobals.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Differs from IClientSystemGlobals by having an unversioned user
 */
public interface IUnversionedClientSystemGlobals extends IClientSystemGlobals
{
    /**
     * Gets the logged in user.
     * @return The user.
     */
    @Override
    ISelfUser getSelf();
    boolean showAdminMenu();
    boolean supportsMultipleWorkflows();
    boolean supportsParticipantCustomFields();
    String getExternalUrl();
    String getProductName();
    String getProductPrimaryName();
    String getProductVersionNumber();
    String getSupportUntilDate();
    String getCompanyKey();
    String getProductSecondaryName();
    String getWhyNotAllowedToCreateReview();
    boolean hasReportsAccess();
    String getSupportEmail();
    boolean showSystemDump();
    String getProductCopyrightYears();
    String getCompanyUrl();

    String getCompanyLegalName();
    /**
     * Gets a longer version of the product description.
     * @return The product description.
     */
    String getProductBuildDescription();

    String getLicenseStatusMessage();

    String getDefectLabelSingularCapitalized();
    String getDefectsLabelPluralCapitalized();

    /**
     * Charset names as Strings, the same type as the charSet parameter of the text diff calls.
     */
    ArrayList<String> getTextDiffCharsets();

    /**
     * An int of the same type as the tabSpace parameter of the text diff calls.
     */
    int getDefaultTabWidth();

    boolean isMemberOfGroups();

    public boolean isCompactView();

    boolean getAllowMovingComments();

    ArrayList<IScmConfig> getScmConfigs();

    boolean supportsURLUpload();

    boolean isReviewAccessRestrictable();

    /**
     * A HashSet, so each ReviewAccess value appears at most once and its iteration order is not
     * fixed.
     */
    HashSet<ReviewAccess> getAllowedReviewSpecificAccess();

    boolean isReviewUploadRestrictable();

    boolean isReviewUploadRestricted();

    String getProductStyleName();

    String getFavoritesIconPath();

    String getCommunityPageURL();

    String getDefaultCommunityPageURL();

    boolean canDisableCommunityPage();

    boolean isCommunityPageEnabled();
    boolean productReceivesSupport();
    boolean productSupportsInProductManual();

    boolean supportsChecklists();

    boolean isDeadlineEnabled();
    /**
     * The pattern comes as a String; isEmailInviteEnabled is a separate switch read on its own.
     */
    String getEmailInviteRegex();
    boolean isEmailInviteEnabled();

    boolean getEnableUserFileActivityLog();

    String getSSOLogoutRedirectURL();

    boolean supportsArchiveToZip();

    boolean supportsSSO();

    boolean isCompanyLoginLogoEnabled();

    boolean isCompanyLogoEnabled();

    boolean isSSOEnabled();

    DatabaseDialectType getDatabaseDialectType();

    String getIframeTargetOrigin();

    boolean isSimulinkEnabled();

}
