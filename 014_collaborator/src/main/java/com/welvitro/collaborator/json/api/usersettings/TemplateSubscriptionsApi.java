/*
 * Creates, deletes and edits a user's template subscriptions on the server. Every method runs the
 * same four steps in fixed order: new batch, session metadata plus authentication, one
 * user-service template call, send. Each operation has its own request type, and because every
 * call builds its own batch, separate calls are never combined into one send.
 */
package com.welvitro.collaborator.json.api.usersettings;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.AbstractApi;
import com.welvitro.collaborator.json.api.ConnectionOptions;
import com.welvitro.collaborator.json.interfaces.user.request.CreateTemplateSubscriptionRequest;
import com.welvitro.collaborator.json.interfaces.user.request.DeleteTemplateSubscriptionRequest;
import com.welvitro.collaborator.json.interfaces.user.request.EditTemplateSubscriptionRequest;
import com.welvitro.collaborator.json.services.SessionService;
import com.welvitro.collaborator.json.services.UserService;
import com.welvitro.collaborator.json.utils.BatchRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

public class TemplateSubscriptionsApi extends AbstractApi {
    public TemplateSubscriptionsApi(ConnectionOptions connectionOptions) {
        super(connectionOptions);
    }
    
    /**
     * Creates a template subscription. Available for only authenticated users.
     */
    public void create(CreateTemplateSubscriptionRequest createTemplateSubscriptionRequest)
                    throws CollabClientException
    {
       BatchRequest batchRequest = createBatchRequest();

       // Both service proxies are created from the same batchRequest, so the session calls and the
       // template call end up in one batch.
       SessionService sessionService = JsonUtils.create( SessionService.class, batchRequest );
       addMetadataRequest( sessionService );
       // Authentication is queued before the subscription call because the operation is limited to
       // authenticated users.
       addAuthenticateRequest( sessionService );

       UserService userService = JsonUtils.create( UserService.class, batchRequest );
       userService.createTemplateSubscription( createTemplateSubscriptionRequest );

       sendBatch( batchRequest );
    }

    /**
     * Deletes a template subscription. Available for only authenticated users.
     */
    public void delete(DeleteTemplateSubscriptionRequest deleteTemplateSubscriptionRequest)
                    throws CollabClientException
    {
       BatchRequest batchRequest = createBatchRequest();

       SessionService sessionService = JsonUtils.create( SessionService.class, batchRequest );
       addMetadataRequest( sessionService );
       addAuthenticateRequest( sessionService );

       UserService userService = JsonUtils.create( UserService.class, batchRequest );
       // The delete request is forwarded as given; this class adds no validation of it.
       userService.deleteTemplateSubscription( deleteTemplateSubscriptionRequest );

       sendBatch( batchRequest );
    }

    /**
     * Edits a template subscription. Available for only authenticated users.
     */
    public void edit(EditTemplateSubscriptionRequest editTemplateSubscriptionRequest)
                    throws CollabClientException
    {
       BatchRequest batchRequest = createBatchRequest();

       SessionService sessionService = JsonUtils.create( SessionService.class, batchRequest );
       addMetadataRequest( sessionService );
       addAuthenticateRequest( sessionService );

       UserService userService = JsonUtils.create( UserService.class, batchRequest );
       userService.editTemplateSubscription( editTemplateSubscriptionRequest );

       // Nothing is returned; the caller learns of a failure only through the
       // CollabClientException this method declares.
       sendBatch( batchRequest );
    }
}
