/*
 * Gets the file comparison entries for one review version by sending a single batch to the server.
 * The batch carries the session metadata and authentication calls first and the diff viewer query
 * after them, and the result is read only once the batch has been sent.
 */
package com.welvitro.collaborator.json.api.diffviewer;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.AbstractApi;
import com.welvitro.collaborator.json.api.ConnectionOptions;
import com.welvitro.collaborator.json.interfaces.diffviewer.FilesCompareInformation;
import com.welvitro.collaborator.json.interfaces.diffviewer.request.FilesCompareInformationRequest;
import com.welvitro.collaborator.json.interfaces.diffviewer.response.FilesCompareInformationResponse;
import com.welvitro.collaborator.json.services.SessionService;
import com.welvitro.collaborator.json.services.review.DiffViewerService;
import com.welvitro.collaborator.json.utils.BatchRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.util.List;

/**
 * Version comparison related API.
 */
public class VersionsApi extends AbstractApi {
    public VersionsApi(ConnectionOptions connectionOptions) {
        super(connectionOptions);
    }

    /**
     * Retrieves file comparison information based on review id and version id
     *
     * @param reviewId review id
     * @param versionId version id
     * @return list of file comparison information
     * @throws CollabClientException
     */
    public List<FilesCompareInformation> getFilesCompareInformationList(int reviewId, int versionId) throws CollabClientException {
        // The session calls go onto the same batch before the query, so the query is sent in an
        // authenticated context.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        FilesCompareInformationRequest request = JsonUtils.create(FilesCompareInformationRequest.class);
        request.setReviewId(reviewId);
        request.setVersionId(versionId);

        // The service is bound to this batch, so the query travels with the session calls.
        DiffViewerService diffViewerService = JsonUtils.create(DiffViewerService.class, batch);
        FilesCompareInformationResponse response = diffViewerService.getFilesCompareInformation(request);
        sendBatch(batch);

        // The response is read only after sendBatch, which sends the query.
        return response.getFilesCompareInformationList();
    }
}
