/*
 * Maps diffstat JSON, whose 'values' array becomes the list of per-file diffs.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class BitbucketSaasDiffStat
{
    @JsonProperty("values")
    private List<BitbucketSaasFileDiff> diffs;

    public List<BitbucketSaasFileDiff> getDiffs()
    {
        return diffs;
    }

    public void setDiff(List<BitbucketSaasFileDiff> diff)
    {
        this.diffs = diff;
    }
}
