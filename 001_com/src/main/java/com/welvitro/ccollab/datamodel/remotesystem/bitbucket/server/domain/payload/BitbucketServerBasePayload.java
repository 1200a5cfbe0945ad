/*
 * Carries the repository and pull request of an incoming payload, and derives the repository from
 * the pull request when none was set.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.payload;

public class BitbucketServerBasePayload {
    private BitbucketServerRepository repository;
    private BitbucketServerPullRequest pullRequest;

    public BitbucketServerRepository getRepository() {
        // Fills repository from the pull request's toRef and keeps it, so later calls skip the
        // lookup. If neither was set, this throws NullPointerException.
        if (repository == null) {
            repository = getPullRequest().getToRef().getRepository();
        }
        return repository;
    }

    public void setRepository(BitbucketServerRepository repository) {
        this.repository = repository;
    }

    public BitbucketServerPullRequest getPullRequest() {
        return pullRequest;
    }

    public void setPullRequest(BitbucketServerPullRequest pullRequest) {
        this.pullRequest = pullRequest;
    }

}
