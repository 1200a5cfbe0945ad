/*
 * Handles not-found (404) requests by redirecting logged-in users to Home and everyone else to
 * Front.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.webframework.CleanHtmlPageController;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * A 404 file not found handler - just redirects to the dashboard.
 */
public class ErrorCode404Handler extends CleanHtmlPageController
{
   @Override
   public String getHelpContextToken()
   {
      return null;
   }

   @Override
   public Controller doPageLoad (boolean fillFormSuccessful)
   {
      final Controller redirect;
      if (getCurrentUser () != null)
      {
         redirect = new Home ();
      }
      else
      {
         redirect = new Front ();
      }
      
      // The forward attribute holds the originally requested URI and may be null; defaultString
      // maps null to an empty string, which does not end in j_security_check.
      final String requestURI = (String)getRequest().getAttribute("javax.servlet.forward.request_uri");
      final String referrer = getRequest ().getHeader ("Referer");
      
      // A missing j_security_check target gets the redirect silently, with no log line or error
      // message; any other URI is logged and reported on the target page.
      if (StringUtils.defaultString (requestURI).endsWith ("/j_security_check"))
      {
         return redirect;
      }
      else
      {
         getLog ().info ("ErrorCode404Handler requested=" + requestURI + " referrer=" + referrer);
         redirect.appendError("The page you requested was not available: " + requestURI);
         return redirect;
      }
   }

   @Override
   public void print (HtmlWriter out) throws IOException, CollabException
   {
      // doPageLoad will always return a redirect so print should never be getting invoked
      getLog ().warn ("ErrorCode404Handler should never be printing");
   }
}
