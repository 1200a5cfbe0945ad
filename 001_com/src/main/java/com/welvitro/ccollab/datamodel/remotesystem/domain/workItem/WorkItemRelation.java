package com.welvitro.ccollab.datamodel.remotesystem.domain.workItem;

/**
 * Relation between work item and pull request.
 */
public interface WorkItemRelation {
    String getUrl();

    /**
     * Boxed Integer; may be null, so check before unboxing.
     */
    Integer getPullRequestId();

    String getProjectId();

    String getRepositoryId();

    boolean pullRequestRelation();
}
