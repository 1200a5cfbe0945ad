/*
 * Reads the binary file patterns setting from the server as a single String. getBinaryFilePatterns
 * adds session metadata and authentication to a new batch, then adds the SystemAdminService call
 * and sends the batch. Only after that does it read the string from the response object.
 */
package com.welvitro.collaborator.json.api.adminsettings.system;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.AbstractApi;
import com.welvitro.collaborator.json.api.ConnectionOptions;
import com.welvitro.collaborator.json.interfaces.systemadmin.response.BinaryFilePatternsResponse;
import com.welvitro.collaborator.json.services.SessionService;
import com.welvitro.collaborator.json.services.admin.SystemAdminService;
import com.welvitro.collaborator.json.utils.BatchRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

public class FileTypesApi extends AbstractApi {

    public FileTypesApi(ConnectionOptions options) {
        super(options);
    }

    public String getBinaryFilePatterns() throws CollabClientException {
        final BatchRequest batch = createBatchRequest();
        final SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);
        final SystemAdminService systemAdminService = JsonUtils.create(SystemAdminService.class, batch);
        // The response object is taken here but not read until the batch has been sent.
        BinaryFilePatternsResponse response = systemAdminService.getBinaryFilePatternsResponse();
        sendBatch(batch);
        // If sendBatch throws, this line is never reached and no patterns are returned.
        return response.getBinaryFilePatterns();
    }
}
