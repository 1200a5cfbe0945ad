package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.payload;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketPullRequest;

/**
 * Pull request of a webhook payload. A new pull request has version 0; an opened one with a later
 * version was declined and reopened.
 */
public class BitbucketServerPullRequest extends BitbucketPullRequest {
    @JsonIgnore
    public boolean isReopened() {
        return getVersion() != null && !"0".equals(getVersion());
    }
}
