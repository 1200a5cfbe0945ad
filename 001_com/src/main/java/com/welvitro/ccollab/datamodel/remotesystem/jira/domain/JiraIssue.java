/*
 * Presents a Jira issue read from JSON as a work item. During deserialization Jackson passes the
 * "fields" object to unpackFields, which takes the summary as the title and the nested status
 * object's name as the status. Id, link id and the other values are ignored by Jackson and come
 * from setters instead. The title is returned with the issue id in front of it.
 */
package com.welvitro.ccollab.datamodel.remotesystem.jira.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.domain.workItem.WorkItem;

import java.util.Map;

public class JiraIssue implements WorkItem {

    @JsonIgnore
    private String title;

    @JsonIgnore
    private String status;

    @JsonIgnore
    private String issueId;

    @JsonIgnore
    private Integer linkId;

    /**
     * Jackson calls this private method with the "fields" map and expects "status" to be a nested
     * object with a "name" entry.
     */
    @JsonProperty("fields")
    private void unpackFields(Map<String, Object> fields) {
        this.title = (String) fields.get("summary");
        Map<String, Object> status = (Map) fields.get("status");
        this.status = (String) status.get("name");
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public String getTitle() {
        // For example, issue id "PRJ-7" and title "Crash" give "PRJ-7: Crash".
        return issueId + ": " + title;
    }

    @Override
    public Integer getLinkId() {
        return linkId;
    }

    @Override
    public String getId() {
        return issueId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public void setLinkId(Integer linkId) {
        this.linkId = linkId;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
