/*
 * Carries dashboard data for the client: action items, an installer link, raw extra-link strings
 * and two column-name lists. Links are stored as plain strings and turned into SafeUri values only
 * when their getters are called. The extra-link strings are re-parsed on every call into one map
 * that is kept inside the object and handed out directly.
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
import java.util.List;

/**
 * See {@link IDashboardData} for docs.
 */
public class DMDashboardData implements IDashboardData {

    private ArrayList<DMUnversionedActionItem> actionItems;
    private String clientInstallerLink;
    /**
     * Filled only by getExtraDashboardLinksMap and reused across calls. Repeated calls put the
     * same names again, which keeps the first insertion order and leaves the last value in place.
     */
    private LinkedHashMap<String, SafeUri> extraDashboardLinksMap = Maps.newLinkedHashMap();
    private String[] extraDashboardLinks;
    private List<String> userColumns;
    private List<String> customFieldColumns;
    private static final String EXTRA_LINK_SEPARATOR = " - ";
    

    private DMDashboardData() {
        super();
    }

    DMDashboardData(ArrayList<DMUnversionedActionItem> actionItems, String clientInstallerLink, String[] extraDashboardLinks, List<String> userColumns, List<String> customFieldColumns) {
        this.actionItems = actionItems;
        this.clientInstallerLink = clientInstallerLink;
        this.extraDashboardLinks = extraDashboardLinks;
        this.userColumns = userColumns;
        this.customFieldColumns = customFieldColumns;
    }

    @Override
    public List<? extends IUnversionedActionItem> getActionItems() {
        return actionItems;
    }

    @Override
    public SafeUri getClientInstallerLink() {
       // Converts the stored string on each call; nothing is cached.
       return UriUtils.fromString(clientInstallerLink);
    }

    @Override
    public LinkedHashMap<String, SafeUri> getExtraDashboardLinksMap() {
        // Each entry must read "name - link": for example, "Docs - /docs/index" maps Docs to
        // /docs/index. Entries without " - " are skipped, as are those with an empty name or link,
        // such as "Docs - ". Pieces after the second are ignored. extraDashboardLinks must not be
        // null.
        for (String extraDashboardLink : extraDashboardLinks) {
            if(extraDashboardLink.contains(EXTRA_LINK_SEPARATOR)) {
                Iterator<String> linkString = Splitter.on(EXTRA_LINK_SEPARATOR).split(extraDashboardLink).iterator();
                
                if(linkString != null) {
                    String name = linkString.next();
                    if(name != null && name.length() != 0) {
                        String link = linkString.next();
                        if(link != null && link.length() != 0) {
                            extraDashboardLinksMap.put(name, UriUtils.fromString(link));
                        }
                    }
                }
            }
        }
        
        return extraDashboardLinksMap;
    }
    
    @Override
    public List<String> getUserColumns() {
        return userColumns;
    }
    
    @Override
    public List<String> getCustomFieldColumns() {
        return customFieldColumns;
    }

    @Override
    public String toString() {
        // Prints only the action items and the installer link.
        return getClass().getName() + " {"
            + "\n    actionItems: " + actionItems
            + "\n    clientInstallerLink: " + clientInstallerLink
            + "\n}";
    }
}
