/*
 * Read-only metadata for a theme part, identified through IHasId: element type, group, CSS
 * property type, name, title and description.
 */
package com.welvitro.ccollab.datamodel.themes;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IHasId;

public interface IWebUIThemePartInfo extends IHasId, IsSerializable {
    String getElementType();
    String getGroup();
    String getCssPropertyType();
    String getName();
    String getTitle();
    String getDescription();
}
