/*
 * Read-only record of one submodule change: the submodule path and its commit ids before (base)
 * and after (head), as built by BitbucketSaasDiff.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain;

public class BitbucketSubmoduleChange
{
    private String repo;
    private String base;
    private String head;

    public BitbucketSubmoduleChange(String repo, String base, String head)
    {
        this.repo = repo;
        this.base = base;
        this.head = head;
    }

    public String getRepo() {
        return repo;
    }

    public String getBase()
    {
        return base;
    }

    public String getHead()
    {
        return head;
    }
}
