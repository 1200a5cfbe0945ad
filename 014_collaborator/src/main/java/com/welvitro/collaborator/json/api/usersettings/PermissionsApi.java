/*
 * Reads and edits a user's access permissions through batched server calls. Each method opens a
 * new batch, queues session metadata and authentication, queues one user-service call on the same
 * batch, and sends it.
 */
package com.welvitro.collaborator.json.api.usersettings;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.AbstractApi;
import com.welvitro.collaborator.json.api.ConnectionOptions;
import com.welvitro.collaborator.json.interfaces.user.UserPermissions;
import com.welvitro.collaborator.json.interfaces.user.request.UserFindByLoginRequest;
import com.welvitro.collaborator.json.services.SessionService;
import com.welvitro.collaborator.json.services.UserService;
import com.welvitro.collaborator.json.utils.BatchRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

public class PermissionsApi extends AbstractApi {
    public PermissionsApi(ConnectionOptions connectionOptions) {
        super(connectionOptions);
    }
    
    /**
     * Returns access permissions for a user. Available for only authenticated
     * users.
     */
   public UserPermissions getPermissions( UserFindByLoginRequest userFindByLoginRequest )
                   throws CollabClientException
   {
      BatchRequest batchRequest = createBatchRequest();

      SessionService sessionService = JsonUtils.create( SessionService.class, batchRequest );
      addMetadataRequest( sessionService );
      addAuthenticateRequest( sessionService );

      UserService userService = JsonUtils.create( UserService.class, batchRequest );
      // The permissions object returned by the queued call is kept and handed back only after
      // sendBatch completes; if sending throws, the exception propagates and nothing is returned.
      UserPermissions response = userService.getPermissions( userFindByLoginRequest );

      sendBatch( batchRequest );
      return response;
   }

   /**
    * Edits user permissions. Available for only authenticated users.
    */
   public void editPermissions( UserPermissions userPermissions )
                   throws CollabClientException
   {
      BatchRequest batchRequest = createBatchRequest();

      SessionService sessionService = JsonUtils.create( SessionService.class, batchRequest );
      addMetadataRequest( sessionService );
      addAuthenticateRequest( sessionService );

      UserService userService = JsonUtils.create( UserService.class, batchRequest );
      // The same UserPermissions type that getPermissions returns is sent back as the edit
      // payload, so reading, changing and saving permissions takes two separate batches.
      userService.editPermissions( userPermissions );

      sendBatch( batchRequest );
   }
}
