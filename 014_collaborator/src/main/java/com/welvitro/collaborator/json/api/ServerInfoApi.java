/*
 * Each method builds a fresh batch, queues the metadata request first when the options enable it,
 * then queues one ServerInfoService call and sends the batch. The call hands back its response
 * object at once, but sendBatch is what fills it, so each method returns it only after the send. A
 * failed send throws, and nothing is returned. No SessionService authentication call is queued in
 * any of these batches.
 */
package com.welvitro.collaborator.json.api;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.interfaces.serverinfo.request.SystemGlobalValuesRequest;
import com.welvitro.collaborator.json.interfaces.serverinfo.response.EditionResponse;
import com.welvitro.collaborator.json.interfaces.serverinfo.response.MinimumJavaClientBuildResponse;
import com.welvitro.collaborator.json.interfaces.serverinfo.response.ServerBuildResponse;
import com.welvitro.collaborator.json.interfaces.serverinfo.response.SystemGlobalValuesResponse;
import com.welvitro.collaborator.json.services.ServerInfoService;
import com.welvitro.collaborator.json.services.SessionService;
import com.welvitro.collaborator.json.utils.BatchRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.util.List;

/**
 * Server information. These calls need no authentication, so each batch holds only the metadata
 * request and the call itself.
 */
public class ServerInfoApi extends AbstractApi {
    public ServerInfoApi(ConnectionOptions connectionOptions) {
        super(connectionOptions);
    }

    public ServerBuildResponse getServerBuild() throws CollabClientException {
        // createBatchRequest copies the option values now, so options changed after this line do
        // not affect this batch.
        BatchRequest batch = createBatchRequest();
        // With metadata disabled this adds nothing, and the batch holds just the getServerBuild
        // call.
        addMetadataRequest(JsonUtils.create(SessionService.class, batch));
        ServerBuildResponse response = JsonUtils.create(ServerInfoService.class, batch).getServerBuild();
        // Until this returns, response holds no server data; on any error it throws
        // CollabClientException instead.
        sendBatch(batch);
        return response;
    }

    public MinimumJavaClientBuildResponse getMinimumJavaClientBuild() throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        addMetadataRequest(JsonUtils.create(SessionService.class, batch));
        MinimumJavaClientBuildResponse response = JsonUtils.create(ServerInfoService.class, batch).getMinimumJavaClientBuild();
        sendBatch(batch);
        return response;
    }

    public EditionResponse getEdition() throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        addMetadataRequest(JsonUtils.create(SessionService.class, batch));
        EditionResponse response = JsonUtils.create(ServerInfoService.class, batch).getEdition();
        sendBatch(batch);
        return response;
    }

    /**
     * @param names names of the system global values to read
     */
    public SystemGlobalValuesResponse getSystemGlobalValues(List<String> names) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        addMetadataRequest(JsonUtils.create(SessionService.class, batch));
        // The names list is set as given, with no null or empty check.
        SystemGlobalValuesRequest request = JsonUtils.create(SystemGlobalValuesRequest.class);
        request.setSystemGlobalValuesNames(names);
        // Same order as the other methods: metadata first, then this call, then one send.
        SystemGlobalValuesResponse response = JsonUtils.create(ServerInfoService.class, batch).getSystemGlobalValues(request);
        sendBatch(batch);
        return response;
    }
}
