/*
 * Holds one GitHub commit status as read from the API and serves it through the WorkItem
 * interface. The state serves as the status, and the context serves as both the id and the title.
 * getLinkId always returns null. GitHubBuildStatusPayload builds one of these from the fields of a
 * status event.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.domain.workItem.WorkItem;

/**
 * One commit status. The context names the build, so it is both the id and the title of the
 * build status relation.
 */
public class GitHubStatus implements WorkItem {
    private String state;
    private String context;
    private String description;

    /**
     * Maps the JSON key target_url onto this field.
     */
    @JsonProperty("target_url")
    private String targetUrl;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    /**
     * JsonIgnore on the WorkItem getters keeps these derived values out of JSON reading and
     * writing, so only the four bean fields take part.
     */
    @Override
    @JsonIgnore
    public String getStatus() {
        return state;
    }

    @Override
    @JsonIgnore
    public String getTitle() {
        return context;
    }

    @Override
    @JsonIgnore
    public Integer getLinkId() {
        return null;
    }

    @Override
    @JsonIgnore
    public String getId() {
        return context;
    }
}
