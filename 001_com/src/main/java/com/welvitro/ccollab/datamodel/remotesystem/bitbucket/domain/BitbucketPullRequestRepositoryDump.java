/*
 * Bean for one side of a Bitbucket pull request. It groups the branch as BitbucketBranchAPI2, the
 * commit as the hosted API's BitbucketSaasCommit type, and the BitbucketRepository. Each field
 * reads back as set, or null when absent.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain;

import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasCommit;

/**
 * The "source" or "destination" of a pull request: branch, commit and repository.
 */
public class BitbucketPullRequestRepositoryDump {
    private BitbucketBranchAPI2 branch;
    private BitbucketSaasCommit commit;
    private BitbucketRepository repository;

    public BitbucketBranchAPI2 getBranch() {
        return branch;
    }

    public void setBranch(BitbucketBranchAPI2 branch) {
        this.branch = branch;
    }

    public BitbucketSaasCommit getCommit() {
        return commit;
    }

    public void setCommit(BitbucketSaasCommit commit) {
        this.commit = commit;
    }

    public BitbucketRepository getRepository() {
        return repository;
    }

    public void setRepository(BitbucketRepository repository) {
        this.repository = repository;
    }
}
