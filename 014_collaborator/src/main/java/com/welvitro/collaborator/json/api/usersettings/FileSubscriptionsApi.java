/*
 * Creates, deletes and edits a user's file subscriptions on the server. Each of the three methods
 * follows one sequence: open a new batch, bind a session proxy and queue metadata and
 * authentication calls, bind a user proxy to the same batch and queue one subscription call, then
 * send the batch. No state is kept between calls beyond the connection options held by the base
 * class, so the methods may be called in any order.
 */
package com.welvitro.collaborator.json.api.usersettings;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.AbstractApi;
import com.welvitro.collaborator.json.api.ConnectionOptions;
import com.welvitro.collaborator.json.interfaces.user.request.CreateFileSubscriptionRequest;
import com.welvitro.collaborator.json.interfaces.user.request.DeleteFileSubscriptionRequest;
import com.welvitro.collaborator.json.interfaces.user.request.EditFileSubscriptionRequest;
import com.welvitro.collaborator.json.services.SessionService;
import com.welvitro.collaborator.json.services.UserService;
import com.welvitro.collaborator.json.utils.BatchRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

public class FileSubscriptionsApi extends AbstractApi {
    public FileSubscriptionsApi(ConnectionOptions connectionOptions) {
        super(connectionOptions);
    }
    
    /**
     * Creates a file subscription. Available for only authenticated users.
     */
   public void create( CreateFileSubscriptionRequest createFileSubscriptionRequest )
                   throws CollabClientException
   {
      BatchRequest batchRequest = createBatchRequest();

      SessionService sessionService = JsonUtils.create( SessionService.class, batchRequest );
      addMetadataRequest( sessionService );
      // Both session calls are queued before the subscription call, so authentication travels in
      // the same batch as the request it covers.
      addAuthenticateRequest( sessionService );

      UserService userService = JsonUtils.create( UserService.class, batchRequest );
      userService.createFileSubscription( createFileSubscriptionRequest );

      sendBatch( batchRequest );
   }

   /**
    * Deletes a file subscription. Available for only authenticated users.
    */
   public void delete( DeleteFileSubscriptionRequest deleteFileSubscriptionRequest )
                   throws CollabClientException
   {
      BatchRequest batchRequest = createBatchRequest();

      SessionService sessionService = JsonUtils.create( SessionService.class, batchRequest );
      addMetadataRequest( sessionService );
      addAuthenticateRequest( sessionService );

      UserService userService = JsonUtils.create( UserService.class, batchRequest );
      // The delete request object is passed through as given; this class does no checking of what
      // it identifies.
      userService.deleteFileSubscription( deleteFileSubscriptionRequest );

      sendBatch( batchRequest );
   }

   /**
    * Edit a file subscription. Available for only authenticated users.
    */
   public void edit( EditFileSubscriptionRequest editFileSubscriptionRequest )
                   throws CollabClientException
   {
      BatchRequest batchRequest = createBatchRequest();

      SessionService sessionService = JsonUtils.create( SessionService.class, batchRequest );
      addMetadataRequest( sessionService );
      addAuthenticateRequest( sessionService );

      UserService userService = JsonUtils.create( UserService.class, batchRequest );
      userService.editFileSubscription( editFileSubscriptionRequest );

      // Any CollabClientException from sending the batch reaches the caller unchanged, since edit
      // declares it and catches nothing.
      sendBatch( batchRequest );
   }
}
