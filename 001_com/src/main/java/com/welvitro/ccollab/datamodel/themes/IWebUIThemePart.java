/*
 * One theme value string, tied to a theme id and a part-info id; only the linked info id and the
 * value are settable.
 */
package com.welvitro.ccollab.datamodel.themes;

import com.google.gwt.user.client.rpc.IsSerializable;

public interface IWebUIThemePart extends IsSerializable {
    Integer getInfoId();
    Integer getThemeId();

    Integer getLinkedInfoId();
    void setLinkedInfoId(Integer linkedInfoId);

    String getValue();
    void setValue(String value);
}
