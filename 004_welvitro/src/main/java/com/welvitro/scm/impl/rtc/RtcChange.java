package com.welvitro.scm.impl.rtc;

import com.ibm.team.scm.common.IChange;
import com.welvitro.scm.IScmCommitInfo;

/**
 * Reads the kind flags of an RTC change: bit 1 is an add, bit 0x10 a delete, anything else a
 * modification.
 */
public final class RtcChange
{
    private RtcChange()
    {
    }

    public static IScmCommitInfo.State getState(IChange change)
    {
        if ((change.kind() & 1) != 0)
            return IScmCommitInfo.State.ADDING;
        if ((change.kind() & 0x10) != 0)
            return IScmCommitInfo.State.DELETING;
        return IScmCommitInfo.State.CONTROLLED;
    }
}
