/*
 * Exposes system-wide settings as getters with no arguments: the current user, feature flags such
 * as workflows, checklists, deadlines, URL upload and e-mail invites, product and company text for
 * display, and lists such as text diff charsets and SCM configurations. Callers read these values
 * through the interface; nothing here changes them.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Contains various system-wide settings collected when the user logs in, so we
 * don't have to ask for them again (or generate them again).
 * 
 */
public interface IUnversionedClientSystemGlobals extends IClientSystemGlobals {

  /**
   * Gets details on the logged-in user.
   */
  public ISelfUser getSelf();

  /**
   * Whether to show the admin menu.
   */
  public boolean showAdminMenu();

  public boolean supportsMultipleWorkflows();

  public boolean supportsParticipantCustomFields();

  public String getExternalUrl();

  public String getProductName();

  public String getProductPrimaryName();

  public String getProductVersionNumber();

  public String getSupportUntilDate();

  public String getCompanyKey();

  public String getProductSecondaryName();

  public String getWhyNotAllowedToCreateReview();

  public boolean hasReportsAccess();

  public String getSupportEmail();

  public boolean showSystemDump();

  public String getProductCopyrightYears();

  public String getCompanyUrl();

  public String getCompanyLegalName();

  public String getProductBuildDescription();

  public String getLicenseStatusMessage();

  public String getDefectLabelSingularCapitalized();

  public String getDefectsLabelPluralCapitalized();

  /**
   * The charset names are Strings, the same type as the charSet parameter of the text diff calls
   * in IUnversionedClientApiAsync.
   */
  public ArrayList<String> getTextDiffCharsets();

  /**
   * An int, the same type as the tabWidth parameter those diff calls take.
   */
  public int getDefaultTabWidth();
  
  public boolean isMemberOfGroups();

  public boolean isCompactView();
  
  public boolean getAllowMovingComments();

  public ArrayList<IScmConfig> getScmConfigs();

  public boolean supportsURLUpload();

  public boolean isReviewAccessRestrictable();

  /**
   * A HashSet, so each ReviewAccess value appears at most once.
   */
  public HashSet<ReviewAccess> getAllowedReviewSpecificAccess();

  public boolean isReviewUploadRestrictable();
  
  /**
   * This flag is separate from isReviewUploadRestrictable above, so a caller has to read both.
   */
  public boolean isReviewUploadRestricted();
  
  public String getProductStyleName();
  
  public String getFavoritesIconPath();
  
  public String getCommunityPageURL();
  
  public String getDefaultCommunityPageURL();
  
  public boolean canDisableCommunityPage();

  public boolean isCommunityPageEnabled();

  public boolean productReceivesSupport();

  public boolean productSupportsInProductManual();

  public boolean supportsChecklists();

  public boolean isDeadlineEnabled();
  
  /**
   * The pattern comes back as a String, so the caller must compile it before matching.
   */
  public String getEmailInviteRegex();

  public boolean isEmailInviteEnabled();

  public boolean getEnableUserFileActivityLog();
}
