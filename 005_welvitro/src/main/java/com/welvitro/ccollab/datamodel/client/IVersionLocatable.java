/*
 * Origin of a located item: its version id (boxed, so nullable), that version's content MD5 and a
 * locator.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.ILocator;

public interface IVersionLocatable {
    Integer getOriginVersionId();

    String getOriginVersionContentMD5();

    ILocator getOriginLocator();
}
