/*
 * Wraps the list of changes read from a changelist response, with no extra logic.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain;

import java.util.List;

public class AzureGitChangelist {
    private List<AzureGitChange> changes;

    public AzureGitChangelist() {
    }

    public List<AzureGitChange> getChanges() {
        return changes;
    }

    public void setChanges(List<AzureGitChange> changes) {
        this.changes = changes;
    }

}
