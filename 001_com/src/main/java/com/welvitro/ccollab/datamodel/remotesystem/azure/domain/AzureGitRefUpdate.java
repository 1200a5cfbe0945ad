/*
 * Fixed at construction: the constructor sets the ref name and the old and new object ids, and
 * only getters are exposed.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain;

/**
 * Request to move a ref from one object id to another.
 */
public class AzureGitRefUpdate {
    private String name;
    private String oldObjectId;
    private String newObjectId;

    /**
     * The arguments are stored without checks, so null or empty values pass through as given.
     */
    public AzureGitRefUpdate(String name, String oldObjectId, String newObjectId) {
        this.name = name;
        this.oldObjectId = oldObjectId;
        this.newObjectId = newObjectId;
    }

    public String getName() {
        return name;
    }

    public String getOldObjectId() {
        return oldObjectId;
    }

    public String getNewObjectId() {
        return newObjectId;
    }
}
