/*
 * Holds a parent group, its child groups, and a flat list of all of them with the parent first,
 * which getGroup searches by LDAP DN.
 */
package com.welvitro.ccollab.datamodel.remotesystem.domain;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.GroupDescription;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class RemoteSystemGroupInfo {

    private GroupDescription parent;
    private List<GroupDescription> children = Lists.newArrayList();
    private List<GroupDescription> allGroups = Lists.newArrayList();

    /**
     * Leaves the parent null and both lists empty, so getGroup then returns null.
     */
    public RemoteSystemGroupInfo() {
    }

    /**
     * allGroups copies the elements present now, so later changes to the passed children list are
     * not seen in allGroups. getChildrenGroups returns that same list, or null if null was passed.
     */
    public RemoteSystemGroupInfo(GroupDescription parent, List<GroupDescription> children) {
        this.parent = parent;
        this.children = children;
        if(parent != null) {
            allGroups.add(parent);
        }
        if(CollectionUtils.isNotEmpty(children)) {
            allGroups.addAll(children);
        }
    }

    public GroupDescription getParentGroup() {
        return parent;
    }

    public List<GroupDescription> getChildrenGroups() {
        return children;
    }

    public List<GroupDescription> getAllGroups() { return allGroups; }

    /**
     * Compares title with each group's LDAP DN and returns the first equal one, or null. A null
     * title throws once any group exists.
     */
    public GroupDescription getGroup(String title) {
        if(allGroups.isEmpty()) return null;
        for(GroupDescription g: allGroups) {
            if(title.equals(g.getLdapDN())) {
                return g;
            }
        }
        return null;
    }
}
