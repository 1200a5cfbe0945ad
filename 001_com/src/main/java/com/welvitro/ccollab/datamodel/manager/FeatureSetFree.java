/*
 * Defines a restricted feature set that extends FeatureSetEverything and overrides most capability
 * queries to return a fixed false. It also narrows the supported SCM and database tokens to short
 * fixed lists and supplies its own token, names, icon and community page addresses. Callers share
 * the one instance held in SINGLETON through the IFeatures interface. Any query not overridden
 * here keeps the parent's answer. The admin wizard sidebar text is built from the enterprise set's
 * name plus a static HTML list.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.IFeatures;
import com.welvitro.ccollab.datamodel.Product;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FeatureSetFree extends FeatureSetEverything
{

   /**
    * Created during class initialization and typed as IFeatures, so callers see only the interface
    * methods and not the constants of this class.
    */
   public static final IFeatures SINGLETON = new FeatureSetFree();

   /**
    * Literal markup appended after the enterprise name in the admin wizard sidebar. Static fields
    * are not overridden, so this class and FeatureSetProfessional each read their own constant of
    * this name.
    */
   static final String HTML_LIST_FEATURES_MISSING_FROM_ENTERPRISE =
           "<ul class=\"WizardSidebarNote\" style=\"color: black\">"
                   + "<li>user groups with access control</li>"
                   + "<li>SSO authentication support</li>"
                   + "<li>Floating license support</li>"
                   + "<li>review pools</li>"
                   + "<li>reviewing documents other than text</li>"
                   + "<li>reviewing URLs</li>"
                   + "<li>multiple configurable workflows</li>"
                   + "<li>arbitrary review and defect custom fields</li>"
                   + "<li>per user custom fields</li>"
                   + "<li>LDAP/ActiveDirectory authentication</li>"
                   + "<li>full metrics e.g. time-in-review and LOC</li>"
                   + "<li>server-side triggers</li>"
                   + "<li>customizable notifications</li>"
                   + "<li>review export to long-term archival formats</li>"
                   + "<li>AccuRev Integration</li>"
                   + "<li>CVS Integration</li>"
                   + "<li>Mercurial Integration</li>"
                   + "<li>Microsoft Team Foundation Server Integration</li>"
                   + "<li>MKS Source Integrity Integration</li>"
                   + "<li>Perforce Integration</li>"
                   + "<li>Rational ClearCase Integration</li>"
                   + "<li>Rational Synergy Integration</li>"
                   + "<li>Rational Team Concert Integration</li>"
                   + "<li>Support for running on MySQL, Oracle, and MS SQL Server</li>" + "</ul>";

   /**
    * Wrapped unmodifiable, so callers that receive it from getSupportedScmTokens cannot add or
    * remove tokens, and every call returns this same instance.
    */
   private static final List<String> FREE_SCM_TOKENS = Collections.unmodifiableList(Arrays.asList("git", "subversion"));

   /**
    * Holds exactly one entry, the Hypersonic database name, read from DatabaseManager once at
    * class initialization.
    */
   private static final List<String> FREE_DATABASE_TOKENS = Collections.unmodifiableList(Arrays.asList(DatabaseManager.DB_HYPERSONIC.getDbName()));

   @Override
   public String getToken()
   {
      return "free";
   }

   @Override
   public String getPrimaryName()
   {
      return "Collaborator";
   }

   @Override
   public String getSecondaryName()
   {
      // The leading space is part of the value, so a caller joining it directly to the primary
      // name gets the separator from here.
      return " Community";
   }

   @Override
   public String getHtmlUnderAdminWizardSidebar()
   {
      // Rebuilt on each call. It reads FeatureSetEnterprise.SINGLETON, which triggers that class's
      // initialization on first use.
      return "Additional features in " + FeatureSetEnterprise.SINGLETON.getName() + " include:"
              + HTML_LIST_FEATURES_MISSING_FROM_ENTERPRISE;
   }

   @Override
   public String getFavoritesIconPath()
   {
      return "i/browser-favorite-icon.ico";
   }

   @Override
   public String getCommunityPageURL(int versionMajor, int versionMinor)
   {
      // The version parts are joined with a dot; for example, major 12 and minor 3 give a path
      // segment of 12.3, followed by the segment specific to this set.
      return "community.example/embed/" + versionMajor + "." + versionMinor + "/free/sp/index.html";
   }

   @Override
   public String getDefaultCommunityPageURL()
   {
      // Appends the current product build as a query string, so the offline page address changes
      // with each build. Product.current is dereferenced here and must be set before this is
      // called.
      return "sp-cr-offline-free.html?" + Product.current.getProductBuild();
   }

   @Override
   public boolean canDisableCommunityPage()
   {
      // Together with isCommunityPageEnabled returning true, this keeps the community page
      // permanently on for this set.
      return false;
   }

   @Override
   public boolean isCommunityPageEnabled()
   {
      return true;
   }

   /**
    * From here on, each boolean override returns a constant and ignores the parent's answer,
    * switching the capability off.
    */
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
      return false;
   }

   @Override
   public boolean supportsMultipleWorkflows()
   {
      return false;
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
      return false;
   }

   @Override
   public boolean supportsParticipantCustomFields()
   {
      return false;
   }

   @Override
   public boolean supportsDefectCustomFields()
   {
      return false;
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
   public boolean supportsImageReview()
   {
      return false;
   }
   
   @Override
   public List<String> getSupportedScmTokens()
   {
      // Returns the shared unmodifiable list, so callers must copy it before changing anything.
      return FREE_SCM_TOKENS;
   }

   @Override
   public List<String> getSupportedDatabaseTokens()
   {
      return FREE_DATABASE_TOKENS;
   }

   @Override
   public boolean collectsMetrics()
   {
      return false;
   }

   @Override
   public boolean receivesSupport()
   {
      return false;
   }

   @Override
   public boolean supportsInProductManual()
   {
      return false;
   }

   @Override
   public boolean supportsChecklists()
   {
      return false;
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
