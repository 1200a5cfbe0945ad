package com.welvitro.collaborator.json.services.admin;

import com.welvitro.collaborator.json.interfaces.HasId;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationCreateRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationDeleteRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationEditRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationStatusRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationsEditRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationsRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationsSettingsRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.response.RemoteSystemIntegrationCreateResponse;
import com.welvitro.collaborator.json.interfaces.remotesystem.response.RemoteSystemIntegrationTestConnectionResponse;
import com.welvitro.collaborator.json.interfaces.remotesystem.response.RemoteSystemIntegrationUpdateWebhookResponse;
import com.welvitro.collaborator.json.interfaces.remotesystem.response.RemoteSystemIntegrationsResponse;

/**
 * Remotesystem Admin Service Interface.
 */
public interface AdminRemoteSystemService {
    /**
     * Gets integrations.
     *
     * @param request the request specifying which integration should be returned.
     * @return the remote system configuration
     */
    RemoteSystemIntegrationsResponse getIntegrations(RemoteSystemIntegrationsRequest request);

    /**
     * creates new Remote System Integration
     *
     * @param request definition of the integration to create
     * @return newly created or updated integration
     */
    RemoteSystemIntegrationCreateResponse createIntegration(RemoteSystemIntegrationCreateRequest request);

    /**
     * Edits integration.
     *
     * @param request specification of the integration.
     */
    void editIntegration(RemoteSystemIntegrationEditRequest request);

    /**
     * Edits global integration settings
     *
     * @param request settings definition
     */
    void editIntegrations(RemoteSystemIntegrationsEditRequest request);

    /**
     * Deletes integration.
     *
     * @param request specification of the integration to delete
     */
    void deleteIntegration(RemoteSystemIntegrationDeleteRequest request);

    /**
     * Sets the remote system status (online, offline).
     *
     * @param request the specification of the remote system status
     */
    void setIntegrationStatus(RemoteSystemIntegrationStatusRequest request);

    /**
     * Tests connection to the given remote system
     *
     * @param request parameters of the integration
     * @return the results of the connection attempt
     */
    RemoteSystemIntegrationTestConnectionResponse testConnection(HasId request);

    /**
     * Updates the webhook on the remote system.
     *
     * @param request parameters of the integration
     * @return the results of the webhook update
     */
    RemoteSystemIntegrationUpdateWebhookResponse updateWebhook(HasId request);

    /**
     * Updates global Remote System settings
     *
     * @param request settings definition
     */
    void editGlobalSettings(RemoteSystemIntegrationsSettingsRequest request);

}
