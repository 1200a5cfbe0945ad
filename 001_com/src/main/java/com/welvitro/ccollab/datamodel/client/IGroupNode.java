package com.welvitro.ccollab.datamodel.client;

import java.util.HashSet;

public interface IGroupNode extends IGroup {
    boolean isDefault();

    /**
     * Should this group be used in BG for autoselecting reviewers in new review creation?
     *
     * @return true if group should be used
     */
    @Override
    boolean isReviewPool();

    boolean isMember();

    /**
     * Child nodes form a tree. Being a HashSet, the children have no defined order.
     */
    HashSet<? extends IGroupNode> getChildGroups();
}
