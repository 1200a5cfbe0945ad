/*
 * Carries just the repository of a deserialized event payload, for readers that need no other
 * field.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.domain;

public class GitHubBasePayload {
    
    private GitHubRepository repository;

    public GitHubRepository getRepository() {
        return repository;
    }

    public void setRepository(GitHubRepository repository) {
        this.repository = repository;
    }
}
