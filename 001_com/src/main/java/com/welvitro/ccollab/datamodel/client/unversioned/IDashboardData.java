/*
 * Supplies dashboard data: action items, an installer link, extra named links whose insertion
 * order the LinkedHashMap keeps, and lists of user and custom-field columns.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.LinkedHashMap;
import java.util.List;

public interface IDashboardData extends IsSerializable {
    List<? extends IUnversionedActionItem> getActionItems();

    SafeUri getClientInstallerLink();

    LinkedHashMap<String, SafeUri> getExtraDashboardLinksMap();

    List<String> getUserColumns();
    List<String> getCustomFieldColumns();
}
