/*
 * Bitbucket cloud form of the shared URL converter; the processor builds it from a commit URL to
 * get the repository's full name.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas;

import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemUrlConverter;

public class BitbucketSaasUrlConverter extends RemoteSystemUrlConverter {
    public BitbucketSaasUrlConverter() {
    }

    public BitbucketSaasUrlConverter(String url) {
        super(url);
    }
}
