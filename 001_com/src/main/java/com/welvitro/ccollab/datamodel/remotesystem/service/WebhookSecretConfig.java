/*
 * Gets and sets the secret token string held by a configuration.
 */
package com.welvitro.ccollab.datamodel.remotesystem.service;

public interface WebhookSecretConfig {
    void setSecretToken(String secretToken);

    String getSecretToken();
}
