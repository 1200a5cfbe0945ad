package com.welvitro.ccollab.datamodel.themes;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * One group of theme parts.
 */
public interface IWebUIBaseParts extends IsSerializable {
    Iterable<IWebUIThemePart> enumParts();
}
