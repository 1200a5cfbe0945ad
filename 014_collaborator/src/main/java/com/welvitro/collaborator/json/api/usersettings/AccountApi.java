/*
 * Sends a user-account edit to the server as a single batch: session metadata and authentication
 * calls are queued first, then the edit, and the whole batch goes out in one send. Each call
 * builds a new batch, so nothing but the connection options held by the base class is shared
 * between calls.
 */
package com.welvitro.collaborator.json.api.usersettings;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.AbstractApi;
import com.welvitro.collaborator.json.api.ConnectionOptions;
import com.welvitro.collaborator.json.interfaces.user.request.EditRequest;
import com.welvitro.collaborator.json.services.SessionService;
import com.welvitro.collaborator.json.services.UserService;
import com.welvitro.collaborator.json.utils.BatchRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

public class AccountApi extends AbstractApi {
    public AccountApi(ConnectionOptions connectionOptions) {
        super(connectionOptions);
    }
    
    /**
     * Edits user account information. Available for only authenticated users.
     */
   public void edit( EditRequest editRequest )
                   throws CollabClientException
   {
      BatchRequest batchRequest = createBatchRequest();

      SessionService sessionService = JsonUtils.create( SessionService.class, batchRequest );
      addMetadataRequest( sessionService );
      addAuthenticateRequest( sessionService );

      UserService userService = JsonUtils.create( UserService.class, batchRequest );
      // Queued on the same batch as the session calls and after them, so the edit follows the
      // authenticate call within one send.
      userService.edit( editRequest );

      sendBatch( batchRequest );
   }
}
