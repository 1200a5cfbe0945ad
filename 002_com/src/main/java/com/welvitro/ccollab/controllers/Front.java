package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.AuthTicketFilter;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.Menubar;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.webframework.HtmlPageController;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

/**
 * The page shown to whoever is not logged in: the log-in form. It posts the user name and
 * password to j_security_check, where the authentication filter checks them; the page that
 * answers there then sends the user on to the dashboard, or back here.
 */
public class Front extends HtmlPageController
{
   @Override
   public boolean requiresLogin ()
   {
      return false;
   }

   @Override
   public String getPageTitle ()
   {
      return "Log in to " + Product.current.getProductName ();
   }

   @Override
   public String getHelpContextToken ()
   {
      return "ws-user-login";
   }

   @Override
   public Menubar getSubMenubar ()
   {
      return null;
   }

   @Override
   public void print (HtmlWriter out) throws IOException, CollabException
   {
      out.println ("<form method=\"post\" action=\"" + CollabReusable.getContextPath () + "/j_security_check\">");
      out.println ("<table>");
      out.println ("<tr><td>Login:</td><td><input type=\"text\" class=\"PlainText\" name=\""
            + AuthTicketFilter.RequestAuthenticator.FORM_USERNAME + "\" id=\"" + AuthTicketFilter.RequestAuthenticator.FORM_USERNAME + "\"></td></tr>");
      out.println ("<tr><td>Password:</td><td><input type=\"password\" class=\"PlainText\" name=\""
            + AuthTicketFilter.RequestAuthenticator.FORM_PASSWORD + "\"></td></tr>");
      out.println ("<tr><td></td><td><input type=\"submit\" value=\"Log In\"></td></tr>");
      out.println ("</table>");
      out.println ("</form>");
   }
}
