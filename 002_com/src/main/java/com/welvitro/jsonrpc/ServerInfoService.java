package com.welvitro.jsonrpc;

import com.welvitro.jsonrpc.systemadmin.RemoteSystem;

import java.util.List;
import java.util.Map;

/**
 * This service contains information about the VCA server and client
 * build numbers.
 *
 */
public interface ServerInfoService {

   /**
    * Returns the version of the VCA server.
    */
   VersionResponse getVersion();

   /**
    * The version comes back as a String wrapped in this object, not as a bare value.
    */
   interface VersionResponse {
      String getVersion();
   }


   /**
    * Returns an Integer representing the build number of the VCA server.
    */
   ServerBuildResponse getServerBuild();

   /**
    * This is the value you need to check that the client is up to date
    * with the server. If the client build number is less than the minimum
    * client build, the user must upgrade the client code.
    */
   MinimumJavaClientBuildResponse getMinimumJavaClientBuild();

   /**
    * Returns system global value.
    *
    * @param request contains List of system global values names which can be got
    *                via getClientSystemGlobalValues service.
    * @return returns list of system global values according to requested service parameters.
    */
   SystemGlobalValuesResponse getSystemGlobalValues(SystemGlobalValuesRequest request);

   /**
    * Returns a list with defined remote system integrations.
    *
    * @param request defines optional array of remote system IDs.
    * @return list of system remote system integrations according to requested service parameters.
    */
   RemoteSystemIntegrationsResponse getRemoteSystemIntegrations(RemoteSystemIntegrationsRequest request);

   interface ServerBuildResponse {
      /**
       * Boxed Integer, so null is possible; unboxing it into an int without a check throws.
       */
      Integer getServerBuild();
   }

   interface MinimumJavaClientBuildResponse {
      /**
       * Compare the client build against this value, and check it for null before unboxing.
       */
      Integer getMinimumJavaClientBuild();
   }

   /**
    * UserService.getClientSystemGlobalValues also takes this type, so changing it changes both
    * services.
    */
   interface SystemGlobalValuesRequest {
      List<String> getSystemGlobalValuesNames();

      void setSystemGlobalValuesNames(List<String> systemGlobalValuesNames);
   }

   interface SystemGlobalValuesResponse {
      /**
       * The values come back as a Map of Strings, not as a list.
       */
      Map<String, String> getSystemGlobalValues();

      void setSystemGlobalValues(Map<String, String> systemGlobalValues);
   }

   interface RemoteSystemIntegrationsRequest {
      String getToken();
      void setToken(String token);

      /**
       * The IDs travel as one String, not as a List.
       */
      String getIds();
      void setIds(String ids);
   }

    interface RemoteSystemIntegrationsResponse {
       List<RemoteSystem> getRemoteSystemIntegrations();
       void setRemoteSystemIntegrations(List<RemoteSystem> remoteSystemIntegrations);
   }

}
