/*
 * Extends a group snapshot with the user's relation to the group (default and member flags) and
 * its place in a group tree. Construction stores only the child guids. A second pass,
 * initChildGroups, resolves those guids to child node objects once every node exists and is
 * indexed by guid. Until that pass has run, getChildGroups returns null.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.welvitro.annotations.NoToString;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.client.IGroupNode;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ReflectionToStringBuilder2;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
public class DMGroupNode extends DMGroup implements IGroupNode {
    @Convert
    private final boolean userDefault;
    /**
     * Fixed at false by its initializer and never reassigned, so isReviewPool always returns
     * false.
     */
    @Convert
    private final boolean reviewPool = false;
    @Convert
    private final boolean member;
    @Convert
    private final Set<String> childGroupGuids;
    @NoToString
    // Constructed after the object tree is hydrated;
    private Set<DMGroupNode> childGroupNodes;

    public DMGroupNode(GroupDescription group, Set<GroupDescription> childGroups, boolean userDefault, boolean member) {
        super(group);
        this.userDefault = userDefault;
        // Reduces the child descriptions to their guids; ImmutableSet collapses duplicate guids
        // and keeps first-seen order.
        this.childGroupGuids = ImmutableSet.copyOf(Collections2.transform(childGroups, GroupDescription.TO_GUID));
        this.member = member;
    }

    @SuppressWarnings("unused")
    private DMGroupNode() {
        userDefault = false;
        childGroupGuids = null;
        member = false;
    }

    /**
     * Resolves each child guid against the full index. Collections2.transform is a lazy view, but
     * ImmutableSet.copyOf walks it at once. A guid absent from the map therefore fails
     * Validate.notNull with IllegalArgumentException during this call, and childGroupNodes keeps
     * its previous value.
     */
    void initChildGroups(final Map<String, DMGroupNode> allGroupsByGuid) {
        childGroupNodes = ImmutableSet.copyOf(Collections2.transform(childGroupGuids, new Function<String, DMGroupNode>() {
            @Override
            public DMGroupNode apply(String guid) {
                DMGroupNode childGroup = allGroupsByGuid.get(guid);
                Validate.notNull(childGroup, "Missing child group guid: " + guid);
                return childGroup;
            }
        }));
    }

    public boolean isDefault() {
        return userDefault;
    }

    public boolean isReviewPool() {
        return reviewPool;
    }

    public boolean isMember() {
        return member;
    }

    @Override
    public Set<DMGroupNode> getChildGroups() {
        return childGroupNodes;
    }

    @Override
    public String toString() {
        return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
    }
}
