/*
 * Base for admin wizard pages; it gates both viewing and changing settings. getWhyNotEnabled
 * decides whether the page loads at all. getWhyCanNotChange adds demo-server and administrator
 * checks for edits. doPageLoad applies both checks before calling the subclass's doAdminPageLoad.
 * Subclasses call assertCanChange before a change, and the CollabAdminChangeException it throws is
 * caught in doPageLoad and shown as a page error.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.manager.FeatureSetDemoServer;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.WizardPage;
import com.welvitro.html.form.Form;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractAdminWizardPage extends WizardPage
{
   /**
    * See {@link #getWhyCanNotChange()}. This method decides whether the user
    * should be able to see this section at all.
    *
    * @param currentUser the current user
    * @return null if the current user can access this page, reason otherwise
    */
   public String getWhyNotEnabled( User currentUser )
   {
      if( !isFeatureSupported() )
      {
         return getPageTitle() + " is not supported in " + Product.getFeatures().getName();
      }

      // On a demo server, non-administrators may still view admin pages; only changes are blocked,
      // later in getWhyCanNotChange.
      if( !currentUser.isAdministrator() && !( Product.getFeatures() instanceof FeatureSetDemoServer ) )
      {
         return "You must be an administrator to access the administration screens.";
      }

      return null;

   }

   /**
    * Returns true here; an override returning false makes getWhyNotEnabled report the page as
    * unsupported in the current feature set.
    */
   protected boolean isFeatureSupported()
   {
      return true;
   }

   /**
    * Called to decide if the current user may change settings on this page.
    * getWhyNotEnabled(User) decides whether the page can be loaded at all.
    *
    * @return null if the current user can change settings on this page, reason otherwise
    */
   protected String getWhyCanNotChange()
   {
      User currentUser = getCurrentUser();
      String whyNotEnabled = getWhyNotEnabled( currentUser );
      if( StringUtils.isNotBlank( whyNotEnabled ) )
      {
         return whyNotEnabled;
      }
      else if( !currentUser.isSystemAdministrator() && Product.getFeatures() instanceof FeatureSetDemoServer )
      {
         return "You cannot change server settings on this demonstration server.  If you'd like to customize the server, you can download a free trial right now from <a href=\""
            + Product.current.getProductUrl() + "\">" + Product.current.getProductUrl() + "</a>";
      }
      else if( !currentUser.isAdministrator() )
      {
         return "You must be an administrator to change admin settings.";
      }
      return null;
   }

   @Override
   public void doInit() throws CollabException
   {
      super.doInit();

      if( !isCurrentPage() )
      {
         return;
      }
   }

   @Override
   public final Controller doPageLoad( boolean fillFormSuccessful ) throws CollabException
   {
      // Pages that are not the current wizard page do nothing on load, so only the page being
      // shown runs these checks.
      if( !isCurrentPage() )
      {
         return null;
      }
      // The base WizardPage load runs first, and any redirect it returns takes precedence over the
      // admin checks below.
      Controller redirect = super.doPageLoad( fillFormSuccessful );
      if( redirect != null )
      {
         return redirect;
      }

      String whyNotEnabled = getWhyNotEnabled( getCurrentUser() );
      if( StringUtils.isNotBlank( whyNotEnabled ) )
      {
         appendError( whyNotEnabled );
         return new Home();
      }
      String whyCanNotChange = getWhyCanNotChange();
      if( StringUtils.isNotBlank( whyCanNotChange ) )
      {
         // A user who may view but not change is stopped only when one of the page's forms was
         // submitted; plain viewing goes on to doAdminPageLoad.
         for( Form form : getForms() )
         {
            if( form.wasSubmitted() )
            {
               appendError( whyCanNotChange );
               return null;
            }
         }
      }

      try
      {
         return doAdminPageLoad( fillFormSuccessful );
      }
      catch( final CollabAdminChangeException e )
      {
         appendError( e.getMessage() );
      }
      return null;
   }

   protected abstract Controller doAdminPageLoad( boolean fillFormSuccessful ) throws CollabAdminChangeException;

   protected final void assertCanChange() throws CollabAdminChangeException
   {
      String whyCanNotChange = getWhyCanNotChange();
      if( StringUtils.isNotBlank( whyCanNotChange ) )
      {
         throw new CollabAdminChangeException( whyCanNotChange );
      }
   }

   protected static final class CollabAdminChangeException extends Exception
   {
      private static final long serialVersionUID = 1L;

      private CollabAdminChangeException( String message )
      {
         super( message );
      }
   }

}
