package com.welvitro.ccollab.datamodel.remotesystem.github.domain;

/**
 * Payload of the "ping" event sent when a webhook is created.
 */
public class GitHubPingPayload {
    private String zen;
    private GitHubRepository repository;

    public String getZen() {
        return zen;
    }

    public void setZen(String zen) {
        this.zen = zen;
    }

    public GitHubRepository getRepository() {
        return repository;
    }

    public void setRepository(GitHubRepository repository) {
        this.repository = repository;
    }
}
