/*
 * Turns incoming Bitbucket webhook bodies into Bitbucket payload types for the shared processing
 * inherited from PrWebhookProcessor. The inherited MAPPER reads the JSON into
 * BitbucketPullRequestPayload or BitbucketCommentPayload, and each result is returned under the
 * generic remote-system interface. If the body cannot be read, the IOException from the read
 * propagates to the caller.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket;

import com.welvitro.ccollab.datamodel.remotesystem.PrWebhookProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketCommentPayload;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.payload.BitbucketPullRequestPayload;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommentPayload;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequestPayload;

import java.io.IOException;

public abstract class BitbucketBaseProcessor extends PrWebhookProcessor {

    @Override
    protected RemoteSystemPullRequestPayload getPullRequestPayload(String json) throws IOException {
        return MAPPER.readValue(json, BitbucketPullRequestPayload.class);
    }

    @Override
    protected RemoteSystemCommentPayload getCommentPayload(String json) throws IOException {
        return MAPPER.readValue(json, BitbucketCommentPayload.class);
    }
}
