/*
 * Plain holder of a project's id, key and name with getters and setters; JiraProcessor reads only
 * the key, joining the keys of all listed projects.
 */
package com.welvitro.ccollab.datamodel.remotesystem.jira.domain;

/**
 * Project of the server, known by its key.
 */
public class JiraProject {
    private String id;
    private String key;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
