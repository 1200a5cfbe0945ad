package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.ILocator;

public interface IVersionLocatable {
    /**
     * Version, content hash and locator where the item originated.
     */
    int getOriginVersionId();

    String getOriginVersionContentMD5();

    ILocator getOriginLocator();
}
