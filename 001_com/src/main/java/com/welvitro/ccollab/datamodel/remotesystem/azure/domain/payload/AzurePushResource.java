/*
 * Holds the resource object of a push event as bound from JSON, with no values checked or derived.
 * AzureGitPushPayload reads the ref update, the pusher and the push id through package-private
 * getters, so only this package sees those three; the other fields have public accessors.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain.payload;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitCommit;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitLink;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitPushRefUpdates;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitRepository;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitUser;

import java.util.List;

public class AzurePushResource {

    /**
     * This stays null when the JSON omits it, since the field has no default.
     */
    private List<AzureGitCommit> commits;
    private AzureGitRepository repository;
    /**
     * This is one ref update object, not a list. The push payload reads its name for the branch
     * and its new object id for the head hash.
     */
    private AzureGitPushRefUpdates refUpdates;
    private AzureGitUser pushedBy;
    private String pushId;
    /**
     * The date is kept as the raw string from the JSON; nothing here parses it.
     */
    private String date;
    private String url;

    /**
     * This binds to the JSON key _links, which the field name alone would not match.
     */
    @JsonProperty("_links")
    private PushLinks links;

    public List<AzureGitCommit> getCommits() {
        return commits;
    }

    public void setCommits(List<AzureGitCommit> commits) {
        this.commits = commits;
    }

    public AzureGitRepository getRepository() {
        return repository;
    }

    public void setRepository(AzureGitRepository repository) {
        this.repository = repository;
    }

    /**
     * This getter is package-private; AzureGitPushPayload calls it for the branch and the head
     * hash, and a null value fails there with NullPointerException.
     */
    AzureGitPushRefUpdates getRefUpdates() {
        return refUpdates;
    }

    public void setRefUpdates(AzureGitPushRefUpdates refUpdates) {
        this.refUpdates = refUpdates;
    }

    /**
     * This getter is package-private; AzureGitPushPayload reads the username from this user.
     */
    AzureGitUser getPushedBy() {
        return pushedBy;
    }

    public void setPushedBy(AzureGitUser pushedBy) {
        this.pushedBy = pushedBy;
    }

    String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public PushLinks getLinks() {
        return links;
    }

    public void setLinks(PushLinks links) {
        this.links = links;
    }

    /**
     * Holds the entries of the _links object, each bound as a link of its own; no method here
     * follows them.
     */
    public static class PushLinks {
        private AzureGitLink self;
        private AzureGitLink repository;
        private AzureGitLink commits;
        private AzureGitLink refs;

        public AzureGitLink getSelf() {
            return self;
        }

        public void setSelf(AzureGitLink self) {
            this.self = self;
        }

        public AzureGitLink getRepository() {
            return repository;
        }

        public void setRepository(AzureGitLink repository) {
            this.repository = repository;
        }

        public AzureGitLink getCommits() {
            return commits;
        }

        public void setCommits(AzureGitLink commits) {
            this.commits = commits;
        }

        public AzureGitLink getRefs() {
            return refs;
        }

        public void setRefs(AzureGitLink refs) {
            this.refs = refs;
        }
    }
}
