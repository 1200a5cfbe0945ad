/*
 * Handles invalid (400) requests by logging the originally requested URI and the referrer, then
 * redirecting. A failed post to j_security_check is redirected through the HTTP response, and any
 * other request goes to Home or Front with an error message.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.webframework.CleanHtmlPageController;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * A 400 invalid request handler - just redirects to the dashboard.
 */
public class ErrorCode400Handler extends CleanHtmlPageController
{
   @Override
   public String getHelpContextToken()
   {
      return null;
   }

   @Override
   public Controller doPageLoad (boolean fillFormSuccessful)
   {
      // The container sets this forward attribute to the URI originally requested; it can be null,
      // which defaultString below turns into an empty string.
      final String requestURI = (String)getRequest().getAttribute("javax.servlet.forward.request_uri");
      final String referrer = getRequest ().getHeader ("Referer");
      getLog ().info ("ErrorCode400Handler requested=" + requestURI + " referrer=" + referrer);

      if (StringUtils.defaultString (requestURI).endsWith ("/j_security_check"))
      {
         try
         {
            // Returning null after sendRedirect means no controller redirect; an IOException is
            // wrapped unchecked because doPageLoad declares no checked exceptions.
            getResponse().sendRedirect (getRequest().getRequestURI ());
            return null;
         }
         catch (IOException e)
         {
            throw new RuntimeException ("Error sending redirect to login page from j_security_check", e);
         }
      }
      else
      {
         final Controller redirect;
         // Logged-in users go to Home, which forwards to the dashboard; anonymous users go to
         // Front.
         if (getCurrentUser () != null)
         {
            redirect = new Home ();
         }
         else
         {
            redirect = new Front ();
         }
         
         redirect.appendError("The request for this page is invalid: " + requestURI);
         return redirect;
      }
   }

   @Override
   public void print (HtmlWriter out) throws IOException, CollabException
   {
      // doPageLoad will always return a redirect so print should never be getting invoked
   }
}
