package com.welvitro.ccollab.datamodel.client;

import java.util.Set;

/**
 * Group in a tree of groups.
 */
public interface IGroupNode extends IGroup {

    boolean isDefault();

    boolean isReviewPool();

    boolean isMember();

    /**
     * Child groups of this node; recurse through them to visit the whole tree.
     */
    Set<? extends IGroupNode> getChildGroups();
}
