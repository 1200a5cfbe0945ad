/*
 * Wraps a project area so it can be listed by id and name; the name is read from the held item
 * without contacting the repository.
 */
package com.welvitro.scm.impl.rtc;

import com.ibm.team.process.common.IProjectArea;

/**
 * Wraps an RTC IProjectArea: its id and name.
 */
public class RtcProjectArea extends AbstractRtcItem
{
    public RtcProjectArea(IProjectArea projectArea, RtcClientConfiguration clientConfiguration)
    {
        super(projectArea, clientConfiguration);
    }

    public String getName()
    {
        return ((IProjectArea)getItem()).getName();
    }
}
