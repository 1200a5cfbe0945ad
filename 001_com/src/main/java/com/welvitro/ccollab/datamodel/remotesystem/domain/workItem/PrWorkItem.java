package com.welvitro.ccollab.datamodel.remotesystem.domain.workItem;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;

import java.util.Set;

/**
 * Interface for work item for a pull request. Contains info about other related projects for a PR
 */
public interface PrWorkItem extends WorkItem {

    /**
     * Ids of other projects tied to the same pull request.
     */
    Set<String> getRelatedProjectIds();

    String getProjectUuid();

    RemoteSystemToken getRemoteSystemToken();
}
