/*
 * Holds a push event deserialized by Jackson and exposes it through the RemoteSystemPushPayload
 * interface. The JSON keys "after", "before" and "sender" are stored in headHash, baseHash and
 * user, while getUsername and getBranch derive their values from the user object and the ref
 * string.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPushPayload;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemRepository;

import java.util.List;

public class GitHubPushPayload implements RemoteSystemPushPayload {

    private String ref;
    private GitHubRepository repository;
    /**
     * Filled from the JSON key "after" and returned by the interface's getHeadHash.
     */
    @JsonProperty("after")
    private String headHash;
    @JsonProperty("before")
    private String baseHash;
    /**
     * Filled from the JSON key "sender"; getUsername reads through it, so it must be set before
     * that call or the call throws.
     */
    @JsonProperty("sender")
    private GitHubUser user;
    private List<Commit> commits;

    public void setHeadHash(String headHash) {
        this.headHash = headHash;
    }

    public String getBaseHash() {
        return baseHash;
    }

    public void setBaseHash(String baseHash) {
        this.baseHash = baseHash;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public void setRepository(GitHubRepository repository) {
        this.repository = repository;
    }

    public GitHubUser getUser() {
        return user;
    }

    public void setUser(GitHubUser user) {
        this.user = user;
    }

    @Override
    public String getUsername() {
        return user.getUsername();
    }

    @Override
    public RemoteSystemRepository getRepository() {
        return repository;
    }

    @Override
    public String getBranch() {
        // Removes every "refs/heads/" occurrence, so "refs/heads/feature/x" gives "feature/x"; a
        // ref without that prefix, such as a tag ref, comes back unchanged, and a null ref throws.
        return ref.replace("refs/heads/", "");
    }

    @Override
    public String getHeadHash() {
        return headHash;
    }

    public List<Commit> getCommits() {
        return commits;
    }

    public void setCommits(List<Commit> commits) {
        this.commits = commits;
    }

    public static class Commit {

        private String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
