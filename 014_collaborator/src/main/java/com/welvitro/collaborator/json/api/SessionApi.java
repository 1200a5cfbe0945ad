package com.welvitro.collaborator.json.api;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.interfaces.session.request.AuthenticationRequest;
import com.welvitro.collaborator.json.interfaces.session.request.LoginTicketRequest;
import com.welvitro.collaborator.json.interfaces.session.response.LoginTicketResponse;
import com.welvitro.collaborator.json.services.SessionService;
import com.welvitro.collaborator.json.utils.BatchRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

/**
 * Login calls. They need no authentication, so each batch holds only the metadata request and
 * the call itself.
 */
public class SessionApi extends AbstractApi {
    public SessionApi(ConnectionOptions connectionOptions) {
        super(connectionOptions);
    }

    /**
     * Checks the login and password on the server and returns a new login ticket.
     */
    public String getLoginTicket(String login, String password) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);

        LoginTicketRequest request = JsonUtils.create(LoginTicketRequest.class);
        request.setLogin(login);
        request.setPassword(password);
        LoginTicketResponse response = sessionService.getLoginTicket(request);
        sendBatch(batch);
        return response.getLoginTicket();
    }

    /**
     * Checks the login ticket on the server; an invalid ticket ends in a CollabClientException.
     */
    public void authenticate(String login, String ticket) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);

        AuthenticationRequest request = JsonUtils.create(AuthenticationRequest.class);
        request.setLogin(login);
        request.setTicket(ticket);
        sessionService.authenticate(request);
        sendBatch(batch);
    }
}
