/*
 * Describes the object one change points at: its path, its git object type and a folder flag.
 * AzureGitChange.isFile reads the flag and the object type together.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AzureGitItem {
    private Integer changeId;
    private VersionControlChangeType gitObjectType;
    private String item;
    private String path;
    private boolean isFolder;

    public Integer getChangeId() {
        return changeId;
    }

    public void setChangeId(Integer changeId) {
        this.changeId = changeId;
    }

    /**
     * The annotations map the JSON strings "blob" and "tree" onto these constants.
     */
    public enum VersionControlChangeType {
        @JsonProperty(value = "blob")
        BLOB, @JsonProperty(value = "tree")
        TREE
    };

    public VersionControlChangeType getGitObjectType() {
        return gitObjectType;
    }

    public void setGitObjectType(VersionControlChangeType gitObjectType) {
        this.gitObjectType = gitObjectType;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The getter and setter pair is named to match the JSON property "isFolder", while the field
     * defaults to false when that property is absent.
     */
    public boolean getIsFolder() {
        return isFolder;
    }

    public void setIsFolder(boolean folder) {
        isFolder = folder;
    }

}
