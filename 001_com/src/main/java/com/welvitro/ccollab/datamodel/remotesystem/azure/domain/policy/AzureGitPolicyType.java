package com.welvitro.ccollab.datamodel.remotesystem.azure.domain.policy;

/**
 * Branch policy type; the "Status" type requires a passing status before merging.
 */
public class AzureGitPolicyType {
    private String id;
    private String displayName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean checksStatus() {
        return "Status".equals(displayName);
    }
}
