package com.welvitro.scm.impl.rtc;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ibm.team.repository.common.IItemHandle;

/**
 * An RTC item together with the client configuration it was fetched through. The id is the item's
 * UUID.
 */
public abstract class AbstractRtcItem
{
    private final IItemHandle item;
    private final RtcClientConfiguration clientConfiguration;

    protected AbstractRtcItem(IItemHandle item, RtcClientConfiguration clientConfiguration)
    {
        this.item = item;
        this.clientConfiguration = clientConfiguration;
    }

    protected IItemHandle getItem()
    {
        return item;
    }

    public String getId()
    {
        return item.getItemId().getUuidValue();
    }

    @JsonIgnore
    public RtcClientConfiguration getClientConfiguration()
    {
        return clientConfiguration;
    }
}
