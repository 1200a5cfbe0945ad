/*
 * Maps a push event payload, with Jackson binding the JSON "actor" field to user. The branch and
 * all the hashes come only from the first entry of changes, and any later entries are not read by
 * these getters.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.payload;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketUser;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPushPayload;

import java.util.List;

public class BitbucketServerPushPayload implements RemoteSystemPushPayload {

    @JsonProperty("actor")
    private BitbucketUser user;
    private BitbucketServerRepository repository;
    private List<BitbucketServerPayloadChange> changes;


    public BitbucketUser getUser() {
        return user;
    }

    public void setUser(BitbucketUser user) {
        this.user = user;
    }

    @Override
    public BitbucketServerRepository getRepository() {
        return repository;
    }

    public void setRepository(BitbucketServerRepository repository) {
        this.repository = repository;
    }

    public List<BitbucketServerPayloadChange> getChanges() {
        return changes;
    }

    public void setChanges(List<BitbucketServerPayloadChange> changes) {
        this.changes = changes;
    }

    @Override
    public String getBranch() {
        // A DELETE change reports no branch, so the result is null. For any other type, the branch
        // is the ref's display id. An empty changes list throws IndexOutOfBoundsException, and a
        // null one throws NullPointerException.
        if ("DELETE".equals(changes.get(0).getType())) {
            return null;
        }
        return changes.get(0).getRef().getDisplayId();
    }

    @Override
    @JsonIgnore
    public String getHeadHash() {
        // The head hash is the first change's toHash, the same value getToHash returns.
        return changes.get(0).getToHash();
    }

    public String getToHash() {
        return changes.get(0).getToHash();
    }

    public String getFromHash() {
        return changes.get(0).getFromHash();
    }

    @Override
    @JsonIgnore
    public String getUsername() {
        return getUser().getUsername();
    }
}
