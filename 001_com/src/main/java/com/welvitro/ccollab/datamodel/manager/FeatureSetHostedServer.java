/*
 * Extends FeatureSetEnterprise, so every capability it does not override keeps the enterprise
 * answer. It switches off changing the public URL, server-side triggers, restricting review
 * content, disabling the public create-user form, SMTP and licensing configuration, and file
 * archiving. It also gives its own token and names. The sidebar text joins the enterprise set's
 * name with a short static list, and the create-user subtext is null.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.datamodel.IFeatures;

/**
 * Hosted is essentially Enterprise, except for some things that are
 * disabled, such as:
 * 
 *   1. changing the public URL
 *   2. using server-side triggers
 */
public class FeatureSetHostedServer extends FeatureSetEnterprise
{
   /**
    * Shadows FeatureSetEnterprise.SINGLETON rather than replacing it, so the two classes each hold
    * their own instance.
    */
   public static final IFeatures SINGLETON = new FeatureSetHostedServer();
   
   static final String HTML_LIST_FEATURES_MISSING_FROM_ENTERPRISE = 
        "<ul class=\"WizardSidebarNote\">" +
            "<li>LDAP/ActiveDirectory</li>"
          +"<li>server-side triggers</li>"
      + "</ul>";

   @Override
   public String getToken()
   {
      return "hosted";
   }
   
   @Override
   public String getPrimaryName()
   {
      return "Collaborator Hosted Server";
   }

   @Override
   public String getSecondaryName()
   {
      return "";
   }   
   
   public String getAbbreviatedName() 
   {
      return "Hosted";
   }
   
   @Override
   public boolean canChangePublicUrl()
   {
      return false;
   }
   
   @Override
   public boolean supportsServerSideTriggers()
   {
      return false;
   }
   
   @Override
   public boolean canRestrictAccessToReviewContent()
   {
      return false;
   }
   
   @Override
   public boolean canDisablePublicCreateUserForm()
   {
      return false;
   }

   @Override
   public boolean canConfigureSmtpServer()
   {
      return false;
   }

   @Override
   public boolean canConfigureLicensing()
   {
      return false;
   }
   
   @Override
   public boolean supportsFileArchiving()
   {
      return false;
   }

   @Override
   public String getHtmlUnderAdminWizardSidebar()
   {
      // Built on every call from fixed text, the enterprise set's name and the static list above,
      // in that order.
      return
            "<b>Some features are disabled</b>" +
            " because Example Corp is hosting this server for you.<br><br>" +
            "<b>Many features are missing</b> in this version but are available in " +
            FeatureSetEnterprise.SINGLETON.getName() + " including: " 
        +   HTML_LIST_FEATURES_MISSING_FROM_ENTERPRISE 
        + "<br>We do this to make it easy to try out the software without getting bogged down in administration."
        +"  We invite you to download and install the server if you want to play with these additional features."
          ;
   }
   
   @Override
   public String getCreateUserSubtext()
   {
      // Returns null rather than text, so callers of getCreateUserSubtext must handle a null
      // result.
      return null;
   }

}
