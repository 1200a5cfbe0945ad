/*
 * Handles system-administration JSON-RPC calls. These cover replacing the selectable items of a
 * custom field, reading the configured binary file patterns, and creating, editing and deleting
 * remote system integrations. Every method that changes data calls checkAdmin before any lookup or
 * change. The integration methods work on the datamodel RemoteSystem through getEngine(). When the
 * GitHub integration is enabled in the system globals, they restart GitHubService after creating
 * or saving a GitHub integration, so it picks up the new settings.
 */
package com.welvitro.ccollab.jsonrpc.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemData;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.github.polling.GitHubConfigPolling;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraLegacyConfigJson;
import com.welvitro.ccollab.datamodel.remotesystem.github.GitHubService;
import com.welvitro.jsonrpc.SystemAdminService;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.jsonrpc.systemadmin.BinaryFilePatternsResponse;
import com.welvitro.jsonrpc.systemadmin.CustomFieldDefinitionRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SystemAdminServiceImpl extends ServiceImpl implements SystemAdminService {
    /**
     * Replaces the selectable items of an existing custom field with the request's definition
     * strings. The engine reports failure as an error message string rather than an exception. A
     * non-empty message becomes an InternalError.
     */
    public void editCustomField(CustomFieldDefinitionRequest request) {
        checkAdmin();

        if (request.getCustomFieldId() == null) {
            returnError("InvalidFieldValue", "You must provide a custom field ID.");
        }

        if (request.getCustomFieldDefinitions().isEmpty()) {
            returnError("InvalidFieldValue", "You must provide at least one field definition for the custom field.");
        }

        Engine engine = getEngine();

        MetaDataDescription customField =
                engine.loadEngineObjectById(MetaDataDescription.class, request.getCustomFieldId());

        if (customField == null) {
            returnError("CustomFieldNotFound",
                    "The system has no custom field with ID " + request.getCustomFieldId());
        }

        List<String> definitions = request.getCustomFieldDefinitions();
        // The engine call takes an array, so the definitions are copied in request order.
        String[] definitionsArray = definitions.toArray(new String[definitions.size()]);

        String serverErrorMessage = engine.metaDataSetSelectItems(customField, definitionsArray);

        if (StringUtils.isNotEmpty(serverErrorMessage)) {
            returnError("InternalError", serverErrorMessage);
        }
    }

    @Override
    public BinaryFilePatternsResponse getBinaryFilePatternsResponse() {
        SystemGlobals globals = getEngine().getSystemGlobals();
        String binaryFilePatterns = globals.getBinaryFilePatterns();

        BinaryFilePatternsResponse response = JsonRpcUtils.create(BinaryFilePatternsResponse.class);
        response.setBinaryFilePatterns(binaryFilePatterns);
        return response;
    }

    @Override
    public RemoteSystemIntegrationCreateResponse createRemoteSystemIntegration(RemoteSystemIntegrationCreateRequest req) {
        checkAdmin();

        RemoteSystemIntegrationCreateResponse response = JsonRpcUtils.create(RemoteSystemIntegrationCreateResponse.class);

        // The token name is upper-cased before the enum lookup, so "github" and "GitHub" both
        // become "GITHUB". A name with no matching RemoteSystemToken constant makes valueOf throw
        // IllegalArgumentException.
        RemoteSystemToken token = RemoteSystemToken.valueOf(req.getToken().toUpperCase());
        RemoteSystemConfig config = null;
        try {
            config = RemoteSystem.getRemoteSystemConfig(token, req.getConfig());
        } catch (IOException e) {
            returnError("RequestError", "Exception parsing json config: " + e.getMessage());
        }
        // The config's repository is stored too, since webhooks find the integration by it.
        RemoteSystem dmRS = getEngine().remoteSystemCreate(requireUser(), token.name(), req.getTitle(), req.getConfig(),
                config != null ? config.getRepoUri() : "", token.getType().name());
        response.setId(dmRS.getId());


        // The stored token is compared case-insensitively, and both conditions must hold for the
        // GitHub service to be restarted.
        if ((dmRS.getToken().equalsIgnoreCase("github")) && getEngine().getSystemGlobals().getEnableGitHubIntegration()) {
            // Start the GitHub service for the new integration
            GitHubService.restart(dmRS);
        }

        return response;
    }

    @Override
    public void editRemoteSystemIntegration(RemoteSystemIntegrationEditRequest req) {
        checkAdmin();

        // Loads by the data class and casts the result to RemoteSystem, the type the rest of this
        // method works with.
        RemoteSystem dmRS = (RemoteSystem) getEngine().loadById(RemoteSystemData.class, req.getId());

        if (dmRS == null) {
            returnError("RequestError", "No such remote system id: "+req.getId());
        }

        // Tracks whether anything changed, so the integration is saved, and the GitHub service
        // restarted, only when the title or config was actually changed.
        boolean updated = false;
        if (StringUtils.isNotBlank(req.getTitle())) {
            dmRS.setTitle(req.getTitle());
            updated = true;
        }

        // A config is validated only for GitHub and Jira tokens. For any other token, valid stays
        // false, so the new config is ignored and not stored.
        if (StringUtils.isNotBlank(req.getConfig())) {
            boolean valid = false;

            ObjectMapper mapper = JsonRpcUtils.createObjectMapper();

            if (dmRS.getToken().equalsIgnoreCase("github")) {

                GitHubConfigPolling remoteSystemConfig = null;

                try {
                    remoteSystemConfig = mapper.readValue(req.getConfig(), GitHubConfigPolling.class);
                }
                catch (Exception e) {
                    returnError("RequestError", "Exception parsing GitHub json config: "+e.getMessage());
                }

                // A GitHub config is accepted only when both the repository URI and the API token
                // are non-blank.
                if (StringUtils.isBlank(remoteSystemConfig.getRepoURI())) {
                    returnError("RequestError", "Repository URL must not be blank.");
                }
                if (StringUtils.isBlank(remoteSystemConfig.getApiToken())) {
                    returnError("RequestError", "GitHub API token value must not be blank.");
                }

                valid = true;
            }

            if (dmRS.getToken().equalsIgnoreCase("jira")) {

                JiraLegacyConfigJson remoteSystemConfig = null;

                try {
                    remoteSystemConfig = mapper.readValue(req.getConfig(), JiraLegacyConfigJson.class);
                }
                catch (Exception e) {
                    returnError("RequestError", "Exception parsing Jira json config: "+e.getMessage());
                }

                String jiraUrl = remoteSystemConfig.getUrl();
                if (StringUtils.isBlank(jiraUrl)) {
                    returnError("RequestError", "Jira URL must not be blank.");
                }

                try {
                    // The URL is built only to test it. java.net.URL rejects, for example, a value
                    // with no scheme or an unknown protocol, which makes it throw
                    // MalformedURLException.
                    new URL(jiraUrl);
                }
                catch (MalformedURLException e) {
                    returnError("RequestError", "The value given for Jira's URL does not appear to be a valid URL.");
                }

                valid = true;
            }

            if (valid) {
                // The raw request JSON is stored, not the parsed object, and the repository is
                // then read back from the stored config.
                dmRS.setConfig(req.getConfig());
                // The config's repository is stored too, as create stores it, since webhooks find
                // the integration by it.
                dmRS.setRepo(dmRS.getJsonConfig().getRepoUri());
                updated = true;
            }
        }

        if (updated) {
            // Saving happens before the restart, so the restarted GitHub service uses the saved
            // configuration.
            dmRS.save(true);
            if (dmRS.getToken().equalsIgnoreCase("github") && getEngine().getSystemGlobals().getEnableGitHubIntegration()) {
                // Restart the GitHub service with the new configuration
                GitHubService.restart(dmRS);
            }
        }
    }

    @Override
    public void deleteRemoteSystemIntegration(RemoteSystemIntegrationDeleteRequest req) {
        checkAdmin();

        // The id is looked up before delete, so an unknown id gives a RequestError naming that id.
        RemoteSystem dmRS = (RemoteSystem) getEngine().loadById(RemoteSystemData.class, req.getId());

        if (dmRS == null) {
            returnError("RequestError", "No such remote system id: " + req.getId());
        }

        dmRS.delete();
    }
}
