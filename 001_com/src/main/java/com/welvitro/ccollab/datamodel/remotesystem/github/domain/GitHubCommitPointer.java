package com.welvitro.ccollab.datamodel.remotesystem.github.domain;

/**
 * The "base" or "head" end of a pull request: branch name and commit hash.
 */
public class GitHubCommitPointer {
    private String ref;
    private String sha;
    private GitHubRepository repo;

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getSha() {
        return sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    public GitHubRepository getRepo() {
        return repo;
    }

    public void setRepo(GitHubRepository repo) {
        this.repo = repo;
    }
}
