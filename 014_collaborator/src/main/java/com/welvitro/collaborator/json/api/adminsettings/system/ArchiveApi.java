/*
 * Runs the server's content cache cleanup as one batched JSON call. A session service bound to the
 * batch queues the metadata and authentication requests. A system admin service bound to the same
 * batch then queues the cleanup, and all three go out in one send.
 */
package com.welvitro.collaborator.json.api.adminsettings.system;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.AbstractApi;
import com.welvitro.collaborator.json.api.ConnectionOptions;
import com.welvitro.collaborator.json.interfaces.systemadmin.response.ContentCacheCleanupUnusedResponse;
import com.welvitro.collaborator.json.services.SessionService;
import com.welvitro.collaborator.json.services.admin.SystemAdminService;
import com.welvitro.collaborator.json.utils.BatchRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

/**
 * Archive and content cache administration.
 */
public class ArchiveApi extends AbstractApi {
    public ArchiveApi(ConnectionOptions options) {
        super(options);
    }

    /**
     * Removes the content cache entries that no review uses any more.
     */
    public ContentCacheCleanupUnusedResponse contentCacheCleanupUnused() throws CollabClientException {
        final BatchRequest batch = createBatchRequest();
        final SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);
        final SystemAdminService service = JsonUtils.create(SystemAdminService.class, batch);
        final ContentCacheCleanupUnusedResponse response = service.contentCacheCleanupUnused();
        // The response is returned only after the send, because result objects handed out by the
        // batch have nothing behind them before it; ResponseHandler throws IllegalStateException
        // if one is read too early.
        sendBatch(batch);
        return response;
    }
}
