package com.welvitro.ccollab.datamodel.remotesystem.azure.domain;

/**
 * Ref update of a push: the full ref name and its old and new object ids. An all-zero new id
 * means the ref was deleted.
 */
public class AzureGitPushRefUpdates {
    private String name;
    private String oldObjectId;
    private String newObjectId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOldObjectId() {
        return oldObjectId;
    }

    public void setOldObjectId(String oldObjectId) {
        this.oldObjectId = oldObjectId;
    }

    public String getNewObjectId() {
        return newObjectId;
    }

    public void setNewObjectId(String newObjectId) {
        this.newObjectId = newObjectId;
    }
}
