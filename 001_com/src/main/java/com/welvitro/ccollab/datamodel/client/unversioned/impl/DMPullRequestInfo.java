/*
 * Carries five independent yes/no facts about a pull request: whether it is open, has conflicts,
 * has an out-of-date branch, has other builds and has unfinished builds. The full constructor sets
 * them together, and the getters only read them.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.welvitro.ccollab.datamodel.client.unversioned.IPullRequestInfo;

public class DMPullRequestInfo implements IPullRequestInfo
{
    private boolean open;
    private boolean hasConflicts;
    private boolean branchIsOutOfDate;
    private boolean hasOtherBuilds;
    private boolean hasUnfinishedBuilds;

    /**
     * Leaves every flag false, so an instance built this way reports a pull request that is not
     * open and has no conflicts or builds.
     */
    public DMPullRequestInfo()
    {
    }

    /**
     * Flags are stored in argument order, so callers must pass them as open, conflicts,
     * out-of-date, other builds, then unfinished builds.
     */
    public DMPullRequestInfo(final boolean open1, final boolean hasConflicts1,
            final boolean branchIsOutOfDate1, final boolean hasOtherBuilds1,
            final boolean hasUnfinishedBuilds1)
    {
        open = open1;
        hasConflicts = hasConflicts1;
        branchIsOutOfDate = branchIsOutOfDate1;
        hasOtherBuilds = hasOtherBuilds1;
        hasUnfinishedBuilds = hasUnfinishedBuilds1;
    }

    @Override
    public boolean isOpen()
    {
        return open;
    }

    @Override
    public boolean hasConflicts()
    {
        return hasConflicts;
    }

    @Override
    public boolean isBranchIsOutOfDate()
    {
        return branchIsOutOfDate;
    }

    @Override
    public boolean hasOtherBuilds()
    {
        return hasOtherBuilds;
    }

    @Override
    public boolean hasUnfinishedBuilds()
    {
        return hasUnfinishedBuilds;
    }
}
