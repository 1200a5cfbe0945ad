/*
 * Manages a user's review subscriptions, which the service calls name author subscriptions,
 * through batched server calls. create, edit and delete each open a new batch, queue session
 * metadata and authentication, queue a single author-subscription call on a user-service proxy
 * bound to the same batch, and send it. The class holds no state of its own beyond what the base
 * class keeps.
 */
package com.welvitro.collaborator.json.api.usersettings;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.AbstractApi;
import com.welvitro.collaborator.json.api.ConnectionOptions;
import com.welvitro.collaborator.json.interfaces.user.request.AuthorSubscriptionRequest;
import com.welvitro.collaborator.json.interfaces.user.request.DeleteAuthorSubscriptionRequest;
import com.welvitro.collaborator.json.services.SessionService;
import com.welvitro.collaborator.json.services.UserService;
import com.welvitro.collaborator.json.utils.BatchRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

public class ReviewSubscriptionsApi extends AbstractApi {
    public ReviewSubscriptionsApi(ConnectionOptions connectionOptions) {
        super(connectionOptions);
    }
    
    /**
     * Creates a review subscription. Available for only authenticated users.
     */
   public void create( AuthorSubscriptionRequest authorSubscriptionRequest )
                   throws CollabClientException
   {
      BatchRequest batchRequest = createBatchRequest();

      SessionService sessionService = JsonUtils.create( SessionService.class, batchRequest );
      addMetadataRequest( sessionService );
      addAuthenticateRequest( sessionService );

      UserService userService = JsonUtils.create( UserService.class, batchRequest );
      // create and edit take the same AuthorSubscriptionRequest type; which operation runs is
      // decided only by the user-service method called, here createAuthorSubscription and in edit
      // editAuthorSubscription.
      userService.createAuthorSubscription( authorSubscriptionRequest );

      sendBatch( batchRequest );
   }

   /**
    * Edits a review subscription. Available for only authenticated users.
    */
   public void edit( AuthorSubscriptionRequest authorSubscriptionRequest )
                   throws CollabClientException
   {
      BatchRequest batchRequest = createBatchRequest();

      SessionService sessionService = JsonUtils.create( SessionService.class, batchRequest );
      addMetadataRequest( sessionService );
      addAuthenticateRequest( sessionService );

      UserService userService = JsonUtils.create( UserService.class, batchRequest );
      userService.editAuthorSubscription( authorSubscriptionRequest );

      sendBatch( batchRequest );
   }
   
   /**
    * Deletes a review subscription. Available for only authenticated users. 
    */
   public void delete( DeleteAuthorSubscriptionRequest deleteAuthorSubscriptionRequest )
                   throws CollabClientException
   {
      BatchRequest batchRequest = createBatchRequest();

      SessionService sessionService = JsonUtils.create( SessionService.class, batchRequest );
      addMetadataRequest( sessionService );
      addAuthenticateRequest( sessionService );

      UserService userService = JsonUtils.create( UserService.class, batchRequest );
      // Deletion uses its own request type, DeleteAuthorSubscriptionRequest, unlike create and
      // edit, which share one.
      userService.deleteAuthorSubscription( deleteAuthorSubscriptionRequest );

      // Sending is the last step; a CollabClientException thrown here reaches the caller
      // unchanged.
      sendBatch( batchRequest );
   }
}
