/*
 * Extends a group with the current user's default and membership flags and with links to its child
 * groups. Children arrive as a set of guids. Once every node is loaded, initChildGroups must be
 * called with a guid-to-node map to turn those guids into node objects, and getChildGroups returns
 * null until then.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IGroupNode;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ToStringBuilder;

import java.util.HashSet;
import java.util.Map;

@Convertible
public class DMGroupNode extends DMGroup implements IGroupNode, IsSerializable {

    @Convert
    private boolean userDefault;
    @SuppressWarnings("deprecation")
    @Deprecated
    @Convert(deprecated = 8000)
    private boolean reviewPool = false;
    @Convert
    private boolean member;

    @Convert
    private HashSet<String> childGroupGuids;

    // Not serialized to avoid a cyclic graph; rebuilt from childGroupGuids by initChildGroups.
    @GwtTransient
    private HashSet<DMGroupNode> childGroupNodes;

    /**
     * Stores the guid set as given; the node set stays null until initChildGroups runs.
     */
    protected DMGroupNode(DMGroup.InitData superInitData, boolean userDefault, boolean member,
                          HashSet<String> childGroupGuids) {
        super(superInitData);

        this.userDefault = userDefault;
        this.member = member;

        this.childGroupGuids = childGroupGuids;
    }

    // Do not use this constructor, it is only needed By GWT
    private DMGroupNode() {
    }

    /**
     * Used to initialize the links from guid-pointers to actual objects after loading the group nodes.
     * Key goal here is to avoid serializing a cyclic graph.
     */
    void initChildGroups(final Map<String, DMGroupNode> allGroupsByGuid) {
        // Collections2.transform is lazy, but Sets.newHashSet copies it at once, so every guid is
        // looked up now; a missing guid throws IllegalArgumentException before childGroupNodes is
        // assigned, and a null childGroupGuids throws NullPointerException.
        childGroupNodes = Sets.newHashSet(Collections2.transform(childGroupGuids, new Function<String, DMGroupNode>() {
            public DMGroupNode apply(String guid) {
                final DMGroupNode childGroup = allGroupsByGuid.get(guid);
                Preconditions.checkArgument(childGroup != null, "Missing child group guid: " + guid);
                return childGroup;
            }
        }));
    }

    @Override
    public boolean isDefault() {
        return userDefault;
    }

    @Override
    public boolean isMember() {
        return member;
    }

    @Override
    public HashSet<DMGroupNode> getChildGroups() {
        // Returns the internal set itself, not a copy, and null before initChildGroups.
        return this.childGroupNodes;
    }

    @Override
    public String toString() {
        // Prints the child guids rather than the resolved nodes, so the output does not descend
        // into the child groups.
        final ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("super()", super.toString());
        builder.append("userDefault", userDefault);
        builder.append("member", member);
        builder.append("childGroupGuids", childGroupGuids);
        return builder.toString();
    }
}
