package com.welvitro.collaborator.json.services.admin;

import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationCreateRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationDeleteRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationEditRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationStatusRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationsEditRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.response.RemoteSystemIntegrationCreateResponse;
import com.welvitro.collaborator.json.interfaces.systemadmin.request.CustomFieldDefinitionRequest;
import com.welvitro.collaborator.json.interfaces.systemadmin.request.ExternalUrlRequest;
import com.welvitro.collaborator.json.interfaces.systemadmin.response.BinaryFilePatternsResponse;
import com.welvitro.collaborator.json.interfaces.systemadmin.response.ContentCacheCleanupUnusedResponse;

/**
 * Service for basic system administration procedures related to system integration (custom field definitions,
 * remote system integration, category patterns etc.).
 */
public interface SystemAdminService {

    /**
     * Modifies a custom field definition.
     *
     * @param request tells which custom field definition should be edited and how it should be changed.
     */
    void editCustomField(CustomFieldDefinitionRequest request);

    /**
     * @return returns the binary file pattern system setting.
     */
    BinaryFilePatternsResponse getBinaryFilePatternsResponse();

    /**
     * Creates new Remote System Integration
     *
     * @deprecated use AdminRemoteSystemService
     *
     * @param request definition of the integration to create
     * @return newly created or updated integration
     */
    @Deprecated
    RemoteSystemIntegrationCreateResponse createRemoteSystemIntegration(RemoteSystemIntegrationCreateRequest request);

    /**
     * Edits existing remote system integration.
     *
     * @deprecated use AdminRemoteSystemService
     *
     * @param request specification of the integration settings to change.
     */
    @Deprecated
    void editRemoteSystemIntegration(RemoteSystemIntegrationEditRequest request);

    /**
     * Edits global remote system integration settings.
     *
     * @deprecated use AdminRemoteSystemService
     *
     * @param request specification of the integration settings to change.
     */
    @Deprecated
    void editRemoteSystemIntegrations(RemoteSystemIntegrationsEditRequest request);

    /**
     * Deletes existing remote system integration.
     *
     * @deprecated use AdminRemoteSystemService
     *
     * @param request specification of the integration settings to delete.
     */
    @Deprecated
    void deleteRemoteSystemIntegration(RemoteSystemIntegrationDeleteRequest request);

    /**
     * Tries to release unused blobs from .review/blobs directory. Returns number of released
     * blobs, space freed by released blobs and space still in use.
     * @return information about released blobs
     */
    ContentCacheCleanupUnusedResponse contentCacheCleanupUnused();

    /**
     * Sets the remote system integration status.
     *
     * @deprecated use AdminRemoteSystemService
     *
     * @param request the remote system integration status.
     */
    @Deprecated
    void setRemoteSystemIntegrationStatus(RemoteSystemIntegrationStatusRequest request);

    /**
     * Sets external url used by server.
     *
     * @param request external url definition
     */
    void setExternalUrl(ExternalUrlRequest request);
}
