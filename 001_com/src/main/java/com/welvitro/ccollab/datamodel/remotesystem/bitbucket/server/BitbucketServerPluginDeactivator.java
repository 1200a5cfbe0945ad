/*
 * Creates and deletes Bitbucket Server webhooks that call back to this server's external URL plus
 * "/services/webhooks/bitbucket". Each public method splits a repository URI with
 * BitbucketServerUrlConverter into host, project key and repository name, builds its own
 * BitbucketServerApi client from the given credentials, and makes the remote call. The class holds
 * no state besides its static logger, so methods may be called in any order. API failures are
 * logged before being rethrown or turned into RemoteSystemIntegrationException.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.BitbucketApiException;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketWebhook;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BitbucketServerPluginDeactivator {
    public static final Log log = LogFactory.getLog(BitbucketServerPluginDeactivator.class);

    /**
     * The webhook is named after the repository. A BitbucketApiException is logged and rethrown
     * unchanged, so callers still see the HTTP failure.
     */
    public void createWebhook(Engine engine, String repoUri, String username, String accessToken) throws IOException {
        try {
            // The client is built for the host only, with an empty last argument; project key and
            // repository name are passed to each call instead.
            BitbucketServerApi api = BitbucketServerApi.build(username, accessToken, toHost(repoUri), "");

            String webhookName = toRepoName(repoUri);
            api.createWebhook(engine.getSystemGlobals().getUrlExternal(false) + "/services/webhooks/bitbucket",
                    toProjectKey(repoUri),
                    webhookName);
            log.info("Webhook for " + webhookName + " created successfully");
        } catch (BitbucketApiException bae) {
            log.error(bae, bae);
            throw bae;
        }
    }

    public void deleteWebhook(Engine engine, RemoteSystemConfig rsConfig) throws IOException {
        // Throws ClassCastException for any config that is not a BitbucketServerConfig; the stored
        // password is used as the access token.
        BitbucketServerConfig config = (BitbucketServerConfig) rsConfig;
        deleteWebhook(engine, config.getRepoUri(), config.getUsername(), config.getPassword());
    }

    public void deleteWebhook(Engine engine, String repoUri, String username, String accessToken) throws IOException {
        try {
            BitbucketServerApi api = BitbucketServerApi.build(username, accessToken, toHost(repoUri), "");

            String webhookName = toRepoName(repoUri);
            String projectKey = toProjectKey(repoUri);
            List<BitbucketWebhook> webhooks = api.getWebhooks(projectKey, webhookName);
            for (BitbucketWebhook webhook : webhooks) {
                // Only webhooks whose URL starts with this server's external URL are deleted, so
                // hooks pointing elsewhere are kept. Webhooks with a null URL are skipped.
                if (webhook.getUrl() != null && webhook.getUrl().startsWith(engine.getSystemGlobals().getUrlExternal(false))) {
                    api.deleteWebhook(projectKey, webhookName, webhook.getUuid());
                    log.info("Webhook for " + webhookName + " deleted successfully");
                }
            }
            log.info("Webhook for " + new BitbucketServerUrlConverter(repoUri).getRepoFullName() + " deleted successfully");
        } catch (BitbucketApiException bae) {
            log.error(bae, bae);
            // A 500 response becomes a permission message, and every other code, 401 included,
            // becomes a generic one. The original exception is only logged, not attached to the
            // new one.
            switch (bae.getResponseCode()) {
                case 500:
                    throw new RemoteSystemIntegrationException("User not permitted for this action");
                case 401:
                default:
                    throw new RemoteSystemIntegrationException("Cannot manage webhook");
            }
        }
    }

    public void deactivatePluginWebhook(Engine engine, String repoUri, String username, String accessToken) throws IOException {
        try {
            BitbucketServerApi api = BitbucketServerApi.build(username, accessToken, toHost(repoUri), "");

            api.createPluginWebhook(engine.getSystemGlobals().getUrlExternal(false) + "/services/webhooks/bitbucket",
                    toProjectKey(repoUri),
                    toRepoName(repoUri),
                    !BooleanUtils.toBoolean(System.getProperty("com.welvitro.collab.datamodel.remotesystem.webhooks.ssl.enable", "true")), false);
            log.info("Webhook for " + new BitbucketServerUrlConverter(repoUri).getRepoFullName() + " created successfully");
        } catch (BitbucketApiException bae) {
            log.error(bae, bae);
            throw bae;
        }
    }

    /**
     * Each helper parses repoUri again, so one call may build the converter several times.
     */
    private String toHost(String repoUri) {
        return new BitbucketServerUrlConverter(repoUri).getHost();
    }

    private String toProjectKey(String repoUri) {
        return new BitbucketServerUrlConverter(repoUri).getProjectKey();
    }

    private String toRepoName(String repoUri) {
        return new BitbucketServerUrlConverter(repoUri).getRepo();
    }
}
