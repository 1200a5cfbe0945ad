package com.welvitro.ccollab.auth;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

/**
 * Valve that adjusts uploads from a Flash client before passing them down the pipeline; its lifecycle
 * listeners are kept by Tomcat's LifecycleBase.
 */
public class CollabFormAuthenticator extends ValveBase implements Lifecycle
{

   private boolean started;

   public CollabFormAuthenticator()
   {
      started = false;
   }

   public void invoke(Request request, Response response) throws IOException, ServletException
   {
      String ua = request.getHeader("user-agent");
      // Only requests to /versionupload whose user-agent mentions Flash are altered; a missing
      // header leaves the request as it is.
      if (("/versionupload".equals(request.getServletPath())) && ua != null && ua.contains("Flash"))
      {
         // drop any cookies sent by the Flash uploader
         request.clearCookies();
         // setRequestedSessionURL(true) tells Tomcat it came from the URL so won't attempt
         // to send a set-cookie message back to Flash that it doesn't support
         request.setRequestedSessionURL(true);
      }
      // Reached on every request, altered or not, so this valve never ends a request itself.
      getNext().invoke(request, response);
   }

   @Override
   protected void startInternal() throws LifecycleException
   {
      // Start and stop must alternate: a second start, or a stop before any start, throws.
      if (started)
         throw new LifecycleException("Remember me handler already started.");
      super.startInternal();
      started = true;
   }

   @Override
   protected void stopInternal() throws LifecycleException
   {
      if (!started)
         throw new LifecycleException("Remember me handler not started.");
      else
      {
         super.stopInternal();
         started = false;
         return;
      }
   }
}
