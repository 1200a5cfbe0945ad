package com.welvitro.ccollab.datamodel.remotesystem.azure.domain.policy;

/**
 * Branch ref; the name is the full ref, such as "refs/heads/main".
 */
public class AzureGitBranch {
    private static final String HEADS = "refs/heads/";

    private String name;
    private String objectId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * The name without "refs/heads/".
     */
    public String branchName() {
        return name != null && name.startsWith(HEADS) ? name.substring(HEADS.length()) : name;
    }
}
