package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.payload;

import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketRepository;

/**
 * Repository of a Bitbucket Server payload. BitbucketRepository already reads the server form
 * ("id", "scmId", project key).
 */
public class BitbucketServerRepository extends BitbucketRepository {
}
