/*
 * Extends FeatureSetEverything and turns some capabilities off with fixed false results. Unlike
 * FeatureSetFree, it enables external authentication, metrics collection and review and defect
 * custom fields, each limited to two. It lists six SCM tokens and two database names. The
 * community page can be disabled but is reported as enabled here. The sidebar text joins the
 * enterprise set's name with this class's own static HTML list.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.IFeatures;
import com.welvitro.ccollab.datamodel.Product;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FeatureSetProfessional extends FeatureSetEverything
{

   /**
    * Read only by this class's getHtmlUnderAdminWizardSidebar. The same-named constant in
    * FeatureSetFree is a separate field.
    */
   static final String HTML_LIST_FEATURES_MISSING_FROM_ENTERPRISE =
           "<ul class=\"WizardSidebarNote\" style=\"color: black\">"
                   + "<li>user groups with access control</li>"
                   + "<li>SSO authentication support</li>"
                   + "<li>Floating license support</li>"
                   + "<li>review pools</li>"
                   + "<li>reviewing documents other than text</li>"
                   + "<li>reviewing URLs</li>"
                   + "<li>unlimited arbitrary review and defect custom fields</li>"
                   + "<li>per user custom fields</li>"
                   + "<li>metrics e.g. time-in-review and LOC</li>"
                   + "<li>server-side triggers</li>"
                   + "<li>customizable notifications</li>"
                   + "<li>review export to long-term archival formats</li>"
                   + "<li>AccuRev Integration</li>"
                   + "<li>MKS Source Integrity Integration</li>"
                   + "<li>Rational ClearCase Integration</li>"
                   + "<li>Rational Synergy Integration</li>"
                   + "<li>Rational Team Concert Integration</li>"
                   + "<li>Support for running on Oracle and MS SQL Server</li>"
                   + "</ul>";


   /**
    * Static fields initialize in textual order, so PRO_SCM_TOKENS and PRO_DATABASE_TOKENS are
    * still null while this constructor runs. Only code running after class initialization sees the
    * lists.
    */
   public static final IFeatures SINGLETON = new FeatureSetProfessional();

   /**
    * Six tokens in an unmodifiable wrapper. The getter returns this same instance on every call.
    */
   private static final List<String> PRO_SCM_TOKENS = Collections.unmodifiableList(Arrays.asList("git", "mercurial",
                                                                                                 "perforce",
                                                                                                 "subversion", "tfs", "cvs"));

   /**
    * Two entries, the Hypersonic and MySQL database names, read from DatabaseManager at class
    * initialization.
    */
   private static final List<String> PRO_DATABASE_TOKENS = Collections.unmodifiableList(Arrays.asList(DatabaseManager.DB_HYPERSONIC.getDbName(), DatabaseManager.DB_MYSQL.getDbName()));

   @Override
   public String getToken()
   {
      return "professional";
   }

   @Override
   public String getPrimaryName()
   {
      return "Collaborator";
   }

   @Override
   public String getSecondaryName()
   {
      return " Team";
   }

   @Override
   public String getFavoritesIconPath()
   {
      return "i/browser-favorite-icon.ico";
   }

   @Override
   public String getCommunityPageURL(int versionMajor, int versionMinor)
   {
      return "community.example/embed/" + versionMajor + "." + versionMinor + "/pro/sp/index.html";
   }

   @Override
   public String getDefaultCommunityPageURL()
   {
      // Appends the current build as a query string, so Product.current must be set before this is
      // called.
      return "sp-cr-offline-pro.html?" + Product.current.getProductBuild();
   }

   @Override
   public boolean canDisableCommunityPage()
   {
      // Unlike FeatureSetFree, the page may be turned off, while isCommunityPageEnabled still
      // returns a fixed true.
      return true;
   }

   @Override
   public boolean isCommunityPageEnabled()
   {
      return true;
   }

   @Override
   public boolean canRestrictAccessToReviewContent()
   {
      return false;
   }

   @Override
   public boolean canRestrictUploadToReviewContent()
   {
      return false;
   }

   @Override
   public boolean canRestrictAccessToSystemDump()
   {
      return false;
   }

   @Override
   public boolean supportsSystemWideMessage()
   {
      return false;
   }

   @Override
   public boolean supportsAttachUrl()
   {
      return false;
   }

   @Override
   public boolean supportsCustomizableNotifications()
   {
      return false;
   }

   @Override
   public boolean supportsExternalAuthentication()
   {
      // Enabled here, while FeatureSetFree returns false for the same query.
      return true;
   }

   @Override
   public boolean supportsExternalLinks()
   {
      return false;
   }

   @Override
   public boolean supportsEnterpriseOrganization()
   {
      return false;
   }

   @Override
   public boolean supportsGroups()
   {
      return false;
   }

   @Override
   public boolean supportsReviewCustomFields()
   {
      // Enabled but capped by getReviewCustomFieldLimit, which returns 2.
      return true;
   }

   @Override
   public boolean supportsParticipantCustomFields()
   {
      return false;
   }

   @Override
   public boolean supportsDefectCustomFields()
   {
      // Enabled but capped by getDefectCustomFieldLimit, which returns 2.
      return true;
   }

   @Override
   public boolean supportsReviewDeadlines()
   {
      return false;
   }

   @Override
   public boolean supportsDocumentReview()
   {
      return false;
   }

   @Override
   public List<String> getSupportedScmTokens()
   {
      return PRO_SCM_TOKENS;
   }

   @Override
   public List<String> getSupportedDatabaseTokens()
   {
      return PRO_DATABASE_TOKENS;
   }

   @Override
   public boolean collectsMetrics()
   {
      // Enabled here, while FeatureSetFree returns false.
      return true;
   }

   @Override
   public String getHtmlUnderAdminWizardSidebar()
   {
      return "Additional features in " + FeatureSetEnterprise.SINGLETON.getName() + " include:"
              + HTML_LIST_FEATURES_MISSING_FROM_ENTERPRISE;
   }

   @Override
   public boolean supportsInProductManual()
   {
      return false;
   }

   @Override
   public int getReviewCustomFieldLimit()
   {
      // Fixed cap of 2 review custom fields, paired with supportsReviewCustomFields returning
      // true.
      return 2;
   }

   @Override
   public int getDefectCustomFieldLimit()
   {
      // Fixed cap of 2 defect custom fields, paired with supportsDefectCustomFields returning
      // true.
      return 2;
   }
   
   @Override
   public boolean supportsCompanyLogo()
   {
      return false;
   }

   @Override
   public boolean supportsWebUIThemes()
   {
      return false;
   }
}
