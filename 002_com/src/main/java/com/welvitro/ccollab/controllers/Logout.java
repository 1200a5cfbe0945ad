/*
 * Calls logout on load and answers with a 302 to the dashboard path plus a not-logged-in header,
 * while still printing a short logged-off page for clients that show the body. The page needs no
 * login, does not update user activity and has no submenu, so a request without a session is
 * rendered too.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.Menubar;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.WebUi;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.HtmlPageController;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Logout Controller.
 */
public class Logout extends HtmlPageController
{
   @Override
   public String getPageTitle()
   {
      return "Thank you for using " + Product.current.getProductName(); 
   }
   
   @Override
   public IconImage getIcon()
   {
      return IconImage.LOGOFF;
   }

   @Override
   public String getHelpContextToken()
   {
      return "ws-user-login";
   }

   @Override
   public Controller doPageLoad (boolean fillFormSuccessful)
   {
      // The base class may redirect, and logout runs only when it does not.
      Controller redirect = super.doPageLoad(fillFormSuccessful);
      if (redirect != null)
      {
         return redirect;
      }

      logout ();
      return null;
   }

   @Override
   public void configureResponseHeaders ()
   {
      // The base header setup runs first, and the status and Location set below come after it.
      super.configureResponseHeaders ();

      HttpServletResponse response = getResponse ();
      
      // for use in our UI
      response.setHeader("X-Smart-Bear-Not-Logged-In", "true");
      
      // redirect other browsers to the dashboard
      response.setStatus (HttpServletResponse.SC_MOVED_TEMPORARILY);
      // Only the URI path is used, so the Location header carries no scheme or host.
      String newLocation = WebUi.getDashboard().getPath();
      response.setHeader ("Location", newLocation);
   }

   @Override
   public void print (HtmlWriter out) throws IOException, CollabException
   {
      out.print("<center>");
      out.print("<p>You have successfully logged off.</p>");

      // The link targets Home, which redirects to the dashboard.
      out.print ("<p>To continue using " + Product.current.getProductName() + " <a href=\"" + CollabReusable.getUrlToControllerRelative (Home.class) + "\">click here</a> to log in.</p>");
      
      out.println ("</center>");
      out.print ("<!-- ").print("T4UWAKEdpq0iAjBbM3N7pBjlELnnI9zrvbF0Gwt4tAej2F1GECVUQmYMc08njR8iooiafvgE2tPZfhhq9ib5h5iUvvs02kcIf9px").println(" -->");
   }

   @Override
   public boolean isUserActivityUpdatedOnLoad ()
   {
      return false;
   }

   @Override
   public Menubar getSubMenubar ()
   {
      return null;
   }

   @Override
   public boolean requiresLogin ()
   {
      // So the page will be printed and not force a login
      return false;
   }
}
