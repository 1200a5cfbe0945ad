/*
 * Serializable data for a dashboard: a refresh memento, action items, a fun fact, an installer
 * link and named extra links kept in insertion order.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public interface IDashboardData extends IsSerializable
{
   String getRefreshMemento();

   ArrayList<? extends IUnversionedActionItem> getActionItems();


   String getFunFact();


   SafeUri getClientInstallerLink();

   String getExtraLinkName();

   /**
    * LinkedHashMap keeps the links in the order they were put.
    */
   LinkedHashMap<String, SafeUri> getExtraDashboardLinksMap();
}
