/*
 * Looks up one user by login through a single JSON batch. The batch holds the metadata request and
 * the lookup, with no authentication request. The request bean is built unbound and passed to a
 * UserService bound to the batch, which queues it.
 */
package com.welvitro.collaborator.json.api.adminsettings.users;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.AbstractApi;
import com.welvitro.collaborator.json.api.ConnectionOptions;
import com.welvitro.collaborator.json.interfaces.user.request.UserFindByLoginRequest;
import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;
import com.welvitro.collaborator.json.services.SessionService;
import com.welvitro.collaborator.json.services.UserService;
import com.welvitro.collaborator.json.utils.BatchRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

/**
 * User administration.
 */
public class UsersApi extends AbstractApi {
    public UsersApi(ConnectionOptions options) {
        super(options);
    }

    /**
     * Finds a user by login. The call needs no authentication, so the batch holds only the
     * metadata request and the lookup.
     */
    public UserInfo findByLogin(String login) throws CollabClientException {
        final BatchRequest batch = createBatchRequest();
        addMetadataRequest(JsonUtils.create(SessionService.class, batch));
        // Created without the batch, so this bean only carries data; calling findUserByLogin on
        // the batch-bound service is what queues it.
        final UserFindByLoginRequest request = JsonUtils.create(UserFindByLoginRequest.class);
        request.setLogin(login);
        final UserInfo response = JsonUtils.create(UserService.class, batch).findUserByLogin(request);
        // The login is passed through as given, and the UserInfo is returned only after the send
        // has filled it.
        sendBatch(batch);
        return response;
    }
}
