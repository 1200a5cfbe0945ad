/*
 * Bean holding a work item's id and url as strings; both stay null until their setters run.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain;

/**
 * Work item reference of a list response.
 */
public class AzureWorkItemShort {
    private String id;
    private String url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
