/*
 * Plain bean read from JSON, with a getter and setter for each of its four fields: the ref's id
 * and display id, the hash in latestCommit, and the repository as the Bitbucket Server payload
 * subclass. BitbucketServerPayloadChange reuses it as the ref of a push change, so one type serves
 * both pull request ends and pushed branches.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain;

import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.payload.BitbucketServerRepository;

/**
 * The "fromRef" or "toRef" of a pull request: branch, head commit and repository.
 */
public class BitbucketServerRepositoryDump {
    private String id;
    private String displayId;
    private String latestCommit;
    /**
     * Typed as the payload subclass, so the repository is read with BitbucketRepository's handling
     * of the server form.
     */
    private BitbucketServerRepository repository;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayId() {
        return displayId;
    }

    public void setDisplayId(String displayId) {
        this.displayId = displayId;
    }

    public String getLatestCommit() {
        return latestCommit;
    }

    public void setLatestCommit(String latestCommit) {
        this.latestCommit = latestCommit;
    }

    public BitbucketServerRepository getRepository() {
        return repository;
    }

    public void setRepository(BitbucketServerRepository repository) {
        this.repository = repository;
    }
}
