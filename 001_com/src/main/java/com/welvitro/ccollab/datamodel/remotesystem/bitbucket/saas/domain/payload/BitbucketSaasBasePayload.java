/*
 * Holds the repository object carried in a payload, filled through its setter and read through its
 * getter.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.payload;

import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketRepository;

public class BitbucketSaasBasePayload
{
    private BitbucketRepository repository;

    public BitbucketRepository getRepository()
    {
        return repository;
    }

    public void setRepository(BitbucketRepository repository)
    {
        this.repository = repository;
    }
}
