/*
 * Site-wide administration wizard built from a fixed, ordered list of admin pages, keeping only
 * those whose getWhyNotEnabled gives a blank reason for the current user. When no page is enabled,
 * doInit skips base initialization, getForms returns an empty list and doPageLoad sends the user
 * home with an error. getPages builds fresh page instances on each call, so every enabled check
 * creates new pages.
 */
package com.welvitro.ccollab.controllers;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class Admin extends Wizard
{
   private static List<AbstractAdminWizardPage> getPages()
   {
      // Pages are added to the wizard in createPages in this order.
      return ImmutableList.<AbstractAdminWizardPage>of(
         new AdminGeneral(),
         new AdminUsers(),
         new AdminGroups(),
         new AdminEmail(),
         new AdminScm(),
         new AdminReviewCustomFields(),
         new AdminParticipantCustomFields(),
         new AdminDefectCustomFields(),
         new AdminChecklists(),
         new AdminCustomizeRoles(),
         new AdminTemplates(),
         new AdminTriggers(),
         new AdminNotificationTemplates(),
         new AdminAutomaticLinks(),
         new AdminRemoteSystem(),
         new AdminLicensing(),
         new AdminArchive(),
         new AdminStatus());
   }

   public static boolean isAnyPageEnabled( final User user )
   {
      // True as soon as one page has a blank reason; Iterables.any stops at the first match.
      return Iterables.any( getPages(), new Predicate<AbstractAdminWizardPage>()
      {
         public boolean apply( AbstractAdminWizardPage page )
         {
            return StringUtils.isBlank( page.getWhyNotEnabled( user ) );
         }
      } );
   }

   public String getPageTitle()
   {
      return "Site-Wide Administration";
   }

   @Override
   protected void createPages()
   {
      User currentUser = getCurrentUser();
      for( AbstractAdminWizardPage page : getPages() )
      {
         // Both a null reason and a whitespace-only reason count as enabled.
         if( StringUtils.isBlank( page.getWhyNotEnabled( currentUser ) ) )
         {
            addPage( page );
         }
      }
   }

   @Override
   public void doInit()
   {
      if( !isAnyPageEnabled( getCurrentUser() ) )
      {
         return;
      }

      super.doInit();
   }

   @Override
   public Controller doPageLoad( boolean fillFormSuccessful )
   {
      if( !isAnyPageEnabled( getCurrentUser() ) )
      {
         appendError( "No Admin pages available" );
         return new Home();
      }

      Controller redirect = super.doPageLoad( fillFormSuccessful );
      if( redirect != null )
      {
         return redirect;
      }
      return null;
   }

   @Override
   public List<Form> getForms()
   {
      // Uses the same guard as doInit, so when base initialization was skipped, the base wizard's
      // forms are not queried.
      return isAnyPageEnabled( getCurrentUser() ) ? super.getForms() : Collections.<Form>emptyList();
   }

   @Override
   protected void printSidebarUnderMenu( HtmlWriter out ) throws IOException
   {
      String html = Product.getFeatures().getHtmlUnderAdminWizardSidebar();
      // The feature set may supply no sidebar note, and then nothing is printed.
      if( html != null )
      {
         out.println( "<div class=\"WizardSidebarNote\" style=\"color: black\"><br>" );
         out.println( html );
         out.println( "</div>" );
      }
   }
}
