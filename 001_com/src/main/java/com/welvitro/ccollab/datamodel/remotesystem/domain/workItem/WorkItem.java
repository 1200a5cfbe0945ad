package com.welvitro.ccollab.datamodel.remotesystem.domain.workItem;

/**
 * Basic interface for all work item implementations
 */
public interface WorkItem {
    String getStatus();

    String getTitle();

    /**
     * Boxed Integer, so it can be null; unboxing needs a check.
     */
    Integer getLinkId();

    String getId();
}
