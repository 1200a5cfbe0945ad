package com.welvitro.collaborator.json.api;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.client.exceptions.CollabHttpException;
import com.welvitro.collaborator.json.interfaces.session.Metadata;
import com.welvitro.collaborator.json.interfaces.session.request.AuthenticationRequest;
import com.welvitro.collaborator.json.interfaces.session.request.LoginTicketRequest;
import com.welvitro.collaborator.json.services.SessionService;
import com.welvitro.collaborator.json.utils.BatchRequest;
import com.welvitro.collaborator.json.utils.JsonRequestException;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * Base of the JSON API classes: builds the batches that go to the server's /services/json/v1
 * with this API's connection options, and sends them.
 */
public abstract class AbstractApi {
    private final ConnectionOptions connectionOptions;

    protected AbstractApi(ConnectionOptions connectionOptions) {
        this.connectionOptions = connectionOptions;
    }

    public ConnectionOptions getConnectionOptions() {
        return connectionOptions;
    }

    protected BatchRequest createBatchRequest() {
        ConnectionOptions options = connectionOptions;
        return new BatchRequest(options.getServerUrl(), options.getLogin(), options.getPassword(),
                options.getProxyHost(), options.getProxyPort(), options.isOverriteTrustStoreInSSL(),
                options.getUserConfirmation(), options.getRetriesAmount(), options.getClientGuid(),
                options.getUserAgent(), options.getProductBuild());
    }

    /**
     * Queues SessionService.setMetadata when the options enable metadata; else adds nothing.
     */
    protected void addMetadataRequest(SessionService sessionService) {
        if (!connectionOptions.isMetadataEnable()) {
            return;
        }
        Metadata metadata = JsonUtils.create(Metadata.class);
        metadata.setClientName(connectionOptions.getClientName());
        metadata.setExpectedServerVersion(connectionOptions.getExpectedServerVersion());
        metadata.setClientStringId(connectionOptions.getClientStringId());
        sessionService.setMetadata(metadata);
    }

    /**
     * Queues SessionService.authenticate with the login ticket. Without a ticket it queues
     * SessionService.getLoginTicket with the password, which authenticates the rest of the batch
     * as well.
     */
    protected void addAuthenticateRequest(SessionService sessionService) {
        if (StringUtils.isNotEmpty(connectionOptions.getLoginTicket())) {
            AuthenticationRequest request = JsonUtils.create(AuthenticationRequest.class);
            request.setLogin(connectionOptions.getLogin());
            request.setTicket(connectionOptions.getLoginTicket());
            sessionService.authenticate(request);
        } else {
            LoginTicketRequest request = JsonUtils.create(LoginTicketRequest.class);
            request.setLogin(connectionOptions.getLogin());
            request.setPassword(connectionOptions.getPassword());
            sessionService.getLoginTicket(request);
        }
    }

    /**
     * Sends the batch and fills the results of its commands. A server error, an HTTP failure or
     * an I/O failure becomes a CollabClientException that keeps the message.
     */
    protected void sendBatch(BatchRequest batch) throws CollabClientException {
        try {
            batch.send(false);
        } catch (JsonRequestException e) {
            throw new CollabClientException(e.getMessage(), e);
        } catch (CollabHttpException e) {
            throw new CollabClientException(e.getMessage() != null ? e.getMessage()
                    : "The server answered with HTTP status " + e.getStatus(), e);
        } catch (IOException e) {
            throw new CollabClientException(e.getMessage(), e);
        }
    }
}
