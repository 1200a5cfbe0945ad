/*
 * Carries the data shown on the dashboard: a refresh memento, action items, a fun fact, a client
 * installer link and extra named links. Extra links arrive as strings holding a name and a link
 * joined by a separator, and are parsed into an ordered name-to-URI map on request.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.safehtml.shared.UriUtils;
import com.welvitro.ccollab.datamodel.client.unversioned.IDashboardData;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedActionItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * This class holds data that is used to display the dashboard
 */
public class DMDashboardData implements IDashboardData
{
  private String refreshMemento;
  private ArrayList<DMUnversionedActionItem> actionItems;
  private String funFact;
  private String clientInstallerLink;
  private String extraLinkName;
  private String[] extraDashboardLinks;
  /**
   * Filled by getExtraDashboardLinksMap and kept between calls, so later calls write into the same
   * map.
   */
  private LinkedHashMap<String, SafeUri> extraDashboardLinksMap = Maps.newLinkedHashMap();
  private static final String EXTRA_LINK_SEPARATOR = " - ";

  private DMDashboardData() {} // GWT

    DMDashboardData(String refreshMemento, ArrayList<DMUnversionedActionItem> actionItems, String funFact,
                    String clientInstallerLink, String extraLinkName, String[] extraDashboardLinks)
  {
    this.refreshMemento = refreshMemento;
    this.actionItems = actionItems;
    this.funFact = funFact;
    this.clientInstallerLink = clientInstallerLink;
    this.extraLinkName = extraLinkName;
    this.extraDashboardLinks = extraDashboardLinks;
  }


  public String getRefreshMemento()
  {
    return refreshMemento;
  }

  public ArrayList<? extends IUnversionedActionItem> getActionItems()
  {
    return actionItems;
  }

  @Override
  public String getFunFact()
  {
    return funFact;
  }

  @Override
  public SafeUri getClientInstallerLink()
  {
    // A new SafeUri is built from the stored string on every call through UriUtils.fromString.
    return UriUtils.fromString(clientInstallerLink);
  }

  @Override
  public String getExtraLinkName()
  {
      return extraLinkName;
  }

  @Override
  public LinkedHashMap<String, SafeUri> getExtraDashboardLinksMap()
  {
      // extraDashboardLinks must be non-null. Entries without " - " are skipped; for "Docs -
      // /help" the name is "Docs" and the link "/help". The split happens at every separator and
      // only the first two pieces are used, so "a - b - c" maps "a" to "b".
      for(String extraDashboardLink : extraDashboardLinks) {
          if (extraDashboardLink.contains(EXTRA_LINK_SEPARATOR)) {
              Iterator<String> linkString = Splitter.on(EXTRA_LINK_SEPARATOR).split(extraDashboardLink).iterator();
              if (linkString != null) {
                  String name = linkString.next();
                  if (name != null && !name.isEmpty()) {
                      // An entry containing the separator always splits into at least two pieces,
                      // so this second next() does not run out; an empty piece, such as the link
                      // in "Docs - ", is skipped.
                      String link = linkString.next();
                      if (link != null && !link.isEmpty())
                          extraDashboardLinksMap.put(name, UriUtils.fromString(link));
                  }
              }
          }
      }
      // A repeated name replaces the earlier link but keeps its first position, since a
      // LinkedHashMap keeps insertion order when a key is put again.
      return extraDashboardLinksMap;
  }

  @Override
  public String toString()
  {
    // The extra link fields are left out of this text.
    return getClass().getName() + " {\n" +
           "    refreshMemento: " + refreshMemento + "\n" +
           "    actionItems: " + actionItems + "\n" +
           "    funFact: " + funFact + "\n" +
           "    clientInstallerLink: " + clientInstallerLink + "\n" +
           "}";
  }
}
