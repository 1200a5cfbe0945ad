/*
 * Bean for an Azure project with an id, a name and an AzureGitState, each held as given by its
 * setter; unset fields read as null.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain;

public class AzureProject {
    private String id;
    private String name;
    private AzureGitState state;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AzureGitState getState() {
        return state;
    }

    public void setState(AzureGitState state) {
        this.state = state;
    }
}
