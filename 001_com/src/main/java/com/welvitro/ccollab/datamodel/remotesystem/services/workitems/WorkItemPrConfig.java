/*
 * Extends the work-item remote-system configuration with repository and project UUIDs, each
 * readable and settable.
 */
package com.welvitro.ccollab.datamodel.remotesystem.services.workitems;

import com.welvitro.ccollab.datamodel.remotesystem.WorkItemRemoteSystemConfig;

public interface WorkItemPrConfig extends WorkItemRemoteSystemConfig {
    String getRepoUuid();

    String getProjectUuid();

    void setRepoUuid(String repoUuid);

    void setProjectUuid(String projectUuid);
}
