package com.welvitro.jsonrpc;

import com.welvitro.jsonrpc.systemadmin.BinaryFilePatternsResponse;
import com.welvitro.jsonrpc.systemadmin.CustomFieldDefinitionRequest;

/**
 * Allows to modify global system settings like
 * addition, deletion and edition of custom field definitions.
 *
 */
public interface SystemAdminService {

   /**
    * Adds, edits or removes custom field definitions.
    * You can pass in a JSON doc with the editList and deleteList arrays to add, edit, or remove the custom field definitions.
    *
    * @param request defines  the editList and deleteList arrays.
    */
   void editCustomField(CustomFieldDefinitionRequest request);

   /**
    * This service returns binary file patterns for the files listed in the review.
    */
   BinaryFilePatternsResponse getBinaryFilePatternsResponse();


   /**
    * Creates a new remote system connection definition.
    *
    * @param request defines title, system token and config.
    * @return the unique remote system connection identifier.
    */
   RemoteSystemIntegrationCreateResponse createRemoteSystemIntegration(RemoteSystemIntegrationCreateRequest request);


   /**
    * Edits remote system configuration.
    *
    * @param request defines a system ID, a title and a config.
    */
   void editRemoteSystemIntegration(RemoteSystemIntegrationEditRequest request);

   /**
    * Deletes remote system configuration.
    *
    * @param request defines ID of a remote system to be deleted.
    */
   void deleteRemoteSystemIntegration(RemoteSystemIntegrationDeleteRequest request);

   /**
    * The create response and the edit and delete requests all extend this, so changing the id type
    * changes all three.
    */
   interface HasRemoteSystemId {
      Integer getId();
      void setId(Integer id);
   }

   /**
    * There is no id here; the new identifier comes back in RemoteSystemIntegrationCreateResponse.
    */
   interface RemoteSystemIntegrationCreateRequest {
      String getToken();
      void setToken(String token);

      String getTitle();
      void setTitle(String title);

      /**
       * config is a plain String, and this interface sets no format for it.
       */
      String getConfig();
      void setConfig(String config);
   }

   /**
    * Only the new id is returned; title and config are not sent back.
    */
   interface RemoteSystemIntegrationCreateResponse extends HasRemoteSystemId { }

    /**
     * There is no token field, so the token given at creation can't be changed through this
     * request.
     */
    interface RemoteSystemIntegrationEditRequest extends HasRemoteSystemId {
       String getTitle();
       void setTitle(String title);

       String getConfig();
       void setConfig(String config);
   }

    /**
     * The id is the only thing sent.
     */
    interface RemoteSystemIntegrationDeleteRequest extends HasRemoteSystemId { }
}
